/*
 * Wraps another ClickableSpan so a click first goes through TouchableSpan handling and is then
 * offered to an optional interceptor. The wrapped span gets the click only if no interceptor takes
 * it.
 */
package gc;

import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public class InterceptingLinkSpan extends TouchableSpan {
    private final ClickableSpan span;
    private ClickInterceptor interceptor;

    public InterceptingLinkSpan(ClickableSpan span) {
        this(span, null);
    }

    public InterceptingLinkSpan(ClickableSpan span, Runnable action) {
        super(action);
        this.span = span;
    }

    @Override
    public CharSequence getText() {
        // For a URLSpan the link text is its URL; any other span falls back to the text from
        // TouchableSpan.
        return (span instanceof URLSpan) ? ((URLSpan)span).getURL() : super.getText();
    }

    public ClickableSpan getSpan() {
        return span;
    }

    public void setInterceptor(ClickInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void onClick(View widget) {
        // Called first, so the span is marked visited and the action runs even when the click is
        // intercepted or no span is wrapped.
        super.onClick(widget);
        if(span != null) {
            // A null interceptor always lets the click through; an interceptor that returns true
            // keeps it from the wrapped span.
            if(interceptor == null || !interceptor.interceptClick(getText())) {
                span.onClick(widget);
            }
        }
    }

    public interface ClickInterceptor {
        /**
         * Return true to consume the click so the wrapped span's own onClick is not called.
         */
        boolean interceptClick(CharSequence link);
    }
}
