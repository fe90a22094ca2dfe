/*
 * Shared base for device connect screens: keeps the brand set through setBrand and gives
 * subclasses hideKeyboard.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galrilor.airindex.bean.BrandBean;

/**
 * connect device fragment parent class
 */

public abstract class DeviceConnectFragment extends BaseFragment
{
    private InputMethodManager inputMethodManager;
    protected BrandBean brand;

    public void setBrand(BrandBean brand) {
        this.brand = brand;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        inputMethodManager = null;
        brand = null;
    }

    /**
     * Gets the InputMethodManager lazily on the first call and returns the result of
     * hideSoftInputFromWindow for the field's window. onDetach clears the cached manager.
     */
    protected boolean hideKeyboard(EditText editText)
    {
        if(null == inputMethodManager){
            inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
