/*
 * Caps an EditText's content at limitByte bytes, measured with getBytes() in the default charset,
 * by trimming characters from the end after each edit.
 */
package app.util2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class ByteLimitTextWatcher implements TextWatcher {
    private EditText editText;
    /**
     * The limit counts bytes, not characters, so multi-byte characters reach it with fewer than 29
     * characters typed.
     */
    private int limitByte = 29;

    //드로드시 EditText에 연결할 리스너를 생성하는 생성자
    public ByteLimitTextWatcher(EditText view) {
        this.editText = view;
    }

    public void detach() {
        editText = null;
    }

    //입력한 이후에 호출되는 메소드, 입력이 끝난 상태를 체크하기 위해서 이 메소드를 사용합니다.
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        StringBuilder clearStr = new StringBuilder(text);
        int totalLen = clearStr.toString().getBytes().length;
        if( totalLen > limitByte ) {
            // Deletes one trailing character at a time and rechecks the byte length; with 31
            // one-byte characters, two deletions leave 29, and then the text is replaced and the
            // cursor moved to the end.
            for( int i=clearStr.length() -1; i!=-1; --i ) {
                clearStr.deleteCharAt(i);
                if(limitByte >= clearStr.toString().getBytes().length ){
                    // setText calls afterTextChanged again, but the shortened text is within the
                    // limit, so that nested call changes nothing.
                    editText.setText(clearStr);
                    editText.setSelection(clearStr.length());
                    break ;
                }
            }
        }
    }
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
