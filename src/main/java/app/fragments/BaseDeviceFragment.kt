/*
 * Holds the brand and device model chosen for a device screen, keeps them across state recreation,
 * and gives subclasses a keyboard helper. Callers set brand and model through the public setters.
 * onSaveInstanceState writes the brand id and the model, onCreate rebuilds both from that bundle,
 * and onDetach drops them.
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.galrilor.airindex.App
import com.galrilor.airindex.bean.BrandBean
import com.galrilor.airindex.bean.DeviceModelBean

abstract class BaseDeviceFragment: BaseFragment() {

   private var brand: BrandBean? = null
   private var model: DeviceModelBean? = null
   private var inputMethodManager: InputMethodManager? = null

   protected fun getBrand(): BrandBean? {
      return this.brand
   }

   protected fun getModel(): DeviceModelBean? {
      return this.model
   }

   /**
    * Looks up the InputMethodManager on first use and keeps it until onDetach, then passes through
    * the boolean result of hideSoftInputFromWindow for the field's window.
    */
   protected fun hideKeyboard(view: EditText): Boolean {
      if (inputMethodManager == null) {
         inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      }
      return inputMethodManager!!.hideSoftInputFromWindow(view.windowToken, 0)
   }

   fun setBrand(value: BrandBean?) {
      this.brand = value
   }

   fun setModel(value: DeviceModelBean?) {
      this.model = value
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      if (savedInstanceState!=null) {
         val brandIdentifier = savedInstanceState.getString("brand")
         val app = App.getInstance()
         this.brand = app.getBrand(brandIdentifier)
         this.model = savedInstanceState.getParcelable("model")
      }
   }

   override fun onSaveInstanceState(outState: Bundle) {
      super.onSaveInstanceState(outState)
      // A brand must be set before state is saved. Only its id is written, and onCreate maps it
      // back to a BrandBean through App.getBrand.
      outState.putString("brand", this.brand!!.id)
      if (this.model!=null) {
         outState.putParcelable("model", this.model)
      }
   }

   override fun onDetach() {
      super.onDetach()
      this.inputMethodManager = null
      this.brand = null
      this.model = null
   }
}
