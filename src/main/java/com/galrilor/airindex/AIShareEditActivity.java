/*
 * Share-editing panel: the platform name, starting text and image path come from the launching
 * Intent, the text fills an editable field, and the image is decoded with options from
 * ImageUtils.getDecodeOptions scaled by a dimension factor. Both the cancel and publish buttons go
 * to one ShareEditClickListener, while a platform listener and a handler are also built around
 * this activity. Fields without private are reachable from other classes in the package, such as
 * those helpers. onAttachedToWindow pins the window to the top edge at full width.
 */
package com.galrilor.airindex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformActionListener;

import com.galrilor.airindex.util.ImageUtils;
import com.galrilor.airindex.util.ShareManager;

import java.io.File;

/**
 * Lets the user edit share text over a preview image. The image file at shareImagePath is deleted
 * when the screen is finished, not when it is recreated.
 */
public class AIShareEditActivity extends BaseActivity {
    private ImageView imageView;
    private TextView cancelView;
    private TextView publishView;
    EditText editText;
    private String text;
    /**
     * May be null when the Intent lacks the extra; decoding and deletion both use it as given.
     */
    String shareImagePath;
    ShareManager shareHelper;
    String sharePlatform;
    private float imageFactor;
    /**
     * Field initializers run in the constructor, so these helpers receive the activity before
     * onCreate has set any view.
     */
    private View.OnClickListener clickListener = new ShareEditClickListener(this);

    PlatformActionListener platformListener = new SharePlatformListener( this );
    Handler handler = new ShareEditHandler( this );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        initViews();
    }

    private void initViews() {
        setContentView( R.layout.share_edit_layout );
        Intent intent = getIntent();
        sharePlatform = intent.getStringExtra( "sharePlatform" );
        // Set into the field unchanged, so the user starts from the caller's text.
        text = intent.getStringExtra( "text" );
        shareImagePath = intent.getStringExtra( "shareImagePath" );
        cancelView = (TextView) findViewById( R.id.shareEdit_cancel_id );
        publishView = (TextView) findViewById( R.id.shareEdit_publish_id );
        imageView = (ImageView) findViewById( R.id.shareEdit_image_id );
        editText = (EditText) findViewById( R.id.shareEdit_edit_id );
        // 设置监听
        cancelView.setOnClickListener( clickListener );
        publishView.setOnClickListener( clickListener );
        shareHelper = ShareManager.getInstance();
        editText.setText( text );
        // 设置图片
        imageFactor = getDimenPixels( R.dimen.share_edit_image_factor );
        // Options are computed from the file first, so decodeFile samples the image according to
        // them.
        BitmapFactory.Options options = ImageUtils.getDecodeOptions( shareImagePath, imageFactor );
        Bitmap bitmap = BitmapFactory.decodeFile( shareImagePath, options );
        imageView.setImageBitmap( bitmap );
    }

    @Override
    protected void onDestroy() {
        // The image is deleted only when the screen finishes; a recreated screen decodes it again.
        if (isFinishing()) deleteShareImage();
        releaseResources();
        super.onDestroy();
    }

    /**
     * 删除分享图片文件
     */
    private void deleteShareImage() {
        // The path comes from the Intent; the file is removed only if it is a regular file that
        // exists.
        File imageFile = new File( shareImagePath );
        if (imageFile.isFile() && imageFile.exists()) {
            imageFile.delete();
        }
    }

    @Override
    public void onAttachedToWindow() {
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        // TOP gravity with y from shareEditY puts the panel that many pixels below the top edge.
        lp.gravity = Gravity.TOP;
        lp.x = 0;
        lp.y = getDimenPixels( R.dimen.shareEditY );
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Applies the new layout while the window is already attached, before the superclass
        // callback runs.
        getWindowManager().updateViewLayout( view, lp );
        super.onAttachedToWindow();
    }

}
