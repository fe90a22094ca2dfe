package com.velmevan.easy.joine.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.flood.PacketFlooder;
import app.flood.ResourceHelper;

public class Setting2Activity extends Activity {
	EditText codeTimeInput;
	EditText codeIntervalTimeInput;
	EditText codeTimesInput;
	EditText codeIntervalTimesInput;
	InputMethodManager inputMethodManager;
	
	/**
	 * Any int passes, including zero and negatives. Empty or non-numeric text shows a long toast
	 * and fails.
	 */
	public boolean isValidInt(String intString){
		try {
			Integer.valueOf(intString);
		} catch (Exception e) {
			Toast.makeText(this, "请检查所有设置是否正确", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	public void doClick(View v){
		// The keyboard is hidden for every click before the button is checked.
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        if (v.getId() == ResourceHelper.getId(this, "backBtn")){
        	finish();
        }else if (v.getId() == ResourceHelper.getId(this, "saveBtn")){
        	// The && short-circuits, so only the first invalid field shows a toast. Nothing is
        	// written unless all four fields parse.
        	if (isValidInt(codeTimeInput.getText().toString()) && isValidInt(codeIntervalTimeInput.getText().toString())
        			&& isValidInt(codeTimesInput.getText().toString()) && isValidInt(codeIntervalTimesInput.getText().toString())
        	) {
        		// These are shared static fields, so the new values apply to every later send by
        		// any caller.
        		PacketFlooder.delayMs = Integer.valueOf(codeTimeInput.getText().toString());
        		PacketFlooder.pauseMs = Integer.valueOf(codeIntervalTimeInput.getText().toString());
        		PacketFlooder.repeatCount = Integer.valueOf(codeTimesInput.getText().toString());
        		PacketFlooder.passCount = Integer.valueOf(codeIntervalTimesInput.getText().toString());
        		finish();
			}
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceHelper.getLayout(this, "smart_config_setting2"));
        
        codeTimeInput = findViewById(ResourceHelper.getId(this, "code_time"));
        // Fields are prefilled with the current values, so saving without edits keeps them.
        codeTimeInput.setText(PacketFlooder.delayMs + "");
        
        codeIntervalTimeInput = findViewById(ResourceHelper.getId(this, "code_interval_time"));
        codeIntervalTimeInput.setText(PacketFlooder.pauseMs + "");
        
        codeTimesInput = findViewById(ResourceHelper.getId(this, "code_times"));
        codeTimesInput.setText(PacketFlooder.repeatCount + "");
        
        codeIntervalTimesInput = findViewById(ResourceHelper.getId(this, "code_interval_times"));
        codeIntervalTimesInput.setText(PacketFlooder.passCount + "");
        
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }
}
