/*
 * Shows a permission prompt page and tells the hosting activity when the user is done with it.
 * onAttach requires the host to implement OnFragmentInteractionListener. onViewCreated wires both
 * buttons to onClick and lists the missing location permission. The next button requests every
 * permission in the array at once, and the system answer arrives in onRequestPermissionsResult,
 * which ends the flow whether or not all were granted. The enter button ends it directly, and
 * onDetach clears the click listeners and the listener reference.
 */
package app.fragments

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.galrilor.airindex.R
import app.util2.Log2
import app.util2.ViewUtils

class PermissionFragment : Fragment(), View.OnClickListener {

    /**
     * Tags the request so onRequestPermissionsResult can tell its own result from others, which it
     * passes to the superclass.
     */
    private val requestCode = 1
    private val permissions = arrayOf(
        // Requested Permissions
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.INTERNET,
        Manifest.permission.WAKE_LOCK,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.CHANGE_NETWORK_STATE,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.RECEIVE_BOOT_COMPLETED
    )

    private var nameView: TextView? = null
    private var nextButton: Button? = null
    private var enterButton: View? = null
    private var listener: OnFragmentInteractionListener? = null

    private fun requestLocationPermissions() {
        requestPermissions(permissions, requestCode)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time, rather than at the first click, if the host cannot receive the
        // finish callback.
        if (context is OnFragmentInteractionListener)
            listener = context
        else throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rtp_permission_next_btn -> requestLocationPermissions()
            R.id.rtp_permission_enter_btn ->
                listener!!.onPermissionFlowFinished()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_permissions, container, false)
        nameView = root.findViewById(R.id.rtp_permission_name)
        nextButton = root.findViewById(R.id.rtp_permission_next_btn)
        enterButton = root.findViewById(R.id.rtp_permission_enter_btn)
        return root
    }

    override fun onDetach() {
        super.onDetach()
        // Assumes the view was created, since both buttons are dereferenced with !!.
        nextButton!!.setOnClickListener(null)
        enterButton!!.setOnClickListener(null)
        listener = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            // Both branches end the flow the same way and only the logged message differs, so a
            // denial still lets the user continue.
            if (ViewUtils.allGranted(grantResults)) {
                Log2.logVerbose("Permissions", "Permissions have been granted.")
                listener!!.onPermissionFlowFinished()
            } else {
                Log2.logVerbose("Permissions", "Permissions were not granted.")
                listener!!.onPermissionFlowFinished()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both buttons are handled in onClick; onDetach clears them again.
        nextButton!!.setOnClickListener(this)
        enterButton!!.setOnClickListener(this)
        // Set Next button icon
        val drawable = VectorDrawableCompat.create(
            resources, R.drawable.arrow_right,
            requireContext().theme
        )!!
        drawable.setTint(Color.WHITE)
        nextButton!!.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
        // Append notice for not granted permissions
        val sb = StringBuilder()
        // The notice starts empty and gets one bullet line only when
        // ViewUtils.hasLocationPermission reports false. While the permission is held, the name
        // view shows nothing.
        if (!ViewUtils.hasLocationPermission(context)) {
            // add permission name
            sb.append("• ").append(getString(R.string.Permission_FineLocation))
        }
        nameView!!.text = sb
    }

    /**
     * Implemented by the hosting activity and called when the user leaves this page by either the
     * enter button or the permission request path.
     */
    interface OnFragmentInteractionListener {
        fun onPermissionFlowFinished()
    }

    companion object Factory {
        fun create() = PermissionFragment()
    }
}
