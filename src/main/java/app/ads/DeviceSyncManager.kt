/*
 * Links a Philips account to the app's device lists and keeps the cloud, the local database and
 * the appliance manager in step. login runs a background task that fetches the account config by
 * token, merges stored devices into it and uploads it; on success it saves the account and logs in
 * to the cloud session. The cloud callbacks then compare the cloud device list with the database:
 * syncCloudDevices passes database-only ids to removeDeviceIds and adds cloud-only devices to the
 * appliance manager, while pullCloudDevices sends cloud-only ids to uploadDevices. A shared
 * counter pairs each showLoading with a dismissLoading, so the dialog closes only when the last
 * pending request ends.
 */
package app.ads

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.text.TextUtils
import android.widget.Toast
import app.api.BravoTiaApiClient
import app.cloud.ApplianceManager
import app.cloud.CloudCallback
import app.cloud.CloudDevice
import app.cloud.CloudSession
import app.db.AirDatabase
import app.philips.control.ControlContract
import app.util2.ViewUtils
import ads.AppEvents
import appliance2.DeviceManager
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.AccountBean
import com.galrilor.airindex.philips.PhilipsServiceManager
import com.galrilor.airindex.widget.ToastHelper
import io.bravotia.philips.model.PhilipsUser
import io.bravotia.philips.ur.PhilipsUrClient

class DeviceSyncManager(private var view: LoadingView2?, private var context: Context?) {

	private var userTask: UserLoginTask? = null

	private var deviceManager: ApplianceManager? = null
	private var cloudClient: CloudSession? = null
	/**
	 * Count of showLoading calls not yet matched. It rises only while a view is attached, but
	 * dismissLoading always lowers it, so after release it can drop below zero.
	 */
	private var loadingCount: Int = 0
	private var app: App? = App.getInstance()
	private var userDb: BravoTiaApiClient? = BravoTiaApiClient.getInstance(context)
	private val repository = AirDatabase.getInstance(context)
	/**
	 * Stored account, read once at construction. A non-null value lets the login control be
	 * re-enabled and lets removeLocalDevices run.
	 */
	private var user: AccountBean? = repository.accountP

	interface LoadingView2 {
		fun showLoadingDialog()
		fun dismissLoadingDialog()
		fun setLoginEnabled(enabled: Boolean)
	}

	/**
	 * Example: the database holds A and B and the cloud returns B and C. Removing B succeeds and
	 * removing A fails, so deleteList is [A] and the leftover cloudList [C] goes to the appliance
	 * manager.
	 */
	private fun syncCloudDevices() {
		showLoading()
		cloudClient?.updatePushId(app?.getPlatform(), app?.getPushRegistrationId(), null)
		cloudClient?.listDevices(object : CloudCallback<ArrayList<CloudDevice>>() {
			override fun onSuccess(cloudList: ArrayList<CloudDevice>) {
				val deleteList = ArrayList<String>()
				val dbDevices = repository.deviceInfos

				if (!ViewUtils.isEmpty(dbDevices)) {
					for (d in dbDevices!!) {
						// remove depends on CloudDevice equality with database entries and changes
						// cloudList in place, so only cloud-only devices are left after the loop.
						if (!cloudList.remove(d)) {
							deleteList.add(d.deviceId)
						}
					}

					if (!ViewUtils.isEmpty(deleteList)) {
						removeDeviceIds(deleteList)
					}
				}

				if (!ViewUtils.isEmpty(cloudList)) {
					for (d in cloudList) {
						// deviceManager is set by loginPhilips before the login callback starts
						// this sync.
						deviceManager!!.addDevice(d)
					}

					context?.sendBroadcast(Intent("com.galrilor.airindex.BELDERIX_ADDED"))
				}

				dismissLoading()

				if (user != null && view != null) {
					view!!.setLoginEnabled(true)
				}
			}

			override fun onFailure(msg: String) {
				dismissLoading()
			}


		})
	}

	/**
	 * Cancels a pending login task and drops references; repository and deviceManager are kept.
	 */
	fun release() {

		cancelUserTask()
		app = null

		view = null
		context = null
		userDb = null
		user = null

		cloudClient = null
	}

	/**
	 * Devices that are not ControlContract still get the ADD status update when a cloud session
	 * exists.
	 */
	fun addLocalDevices(alexaToken: String?){
		val deviceManager = DeviceManager.getInstance() ?: return
		val devices = deviceManager.deviceList
		if(ViewUtils.isEmpty(devices)) return
		val cloud = CloudSession.getInstance()
		devices.forEach {
			(it as? ControlContract)?.addUserId(alexaToken)
			// Skips only the current device, not the rest of the loop.
			cloud ?: return@forEach
			cloud.updateAlexaStatus(it.eui64, "ADD")
		}
	}

	/**
	 * Returns early without a PhilipsUrClient; otherwise registers handler devices by eui64, then
	 * connected appliances by appliance id, and keeps the appliance manager in the field.
	 */
	fun refreshDevices() {

		val client = PhilipsUrClient.getInstance() ?: return

		val serviceManager = PhilipsServiceManager.getInstance()
		val devices =
				serviceManager.initHandler(context).deviceList
		if (devices != null) {
			for (d in devices) {
				client.registerDevice(d.eui64, d.modelId)
			}
		}


		deviceManager = serviceManager.getApplianceManager(context)
		val airDevices = deviceManager!!.connectedDevices
		if (airDevices != null) {
			for (d in airDevices) {
				client.registerDevice(d.applianceId, d.modelId)
			}
		}
	}

	/**
	 * Locks this instance, so showLoading and dismissLoading calls coming from cloud callbacks
	 * update loadingCount one at a time.
	 */
	@Synchronized
	private fun showLoading() {
		val view = this.view
		if (view != null) {
			view.showLoadingDialog()
			loadingCount++
		}
	}

	@Synchronized
	private fun dismissLoading() {
		loadingCount--
		val view = this.view
		if (view != null && loadingCount < 1) {
			view.dismissLoadingDialog()
		}
	}

	/**
	 * The sync starts before this call's own dismissLoading, so the count never reaches zero in
	 * between. Trace: login makes it 1, sync 2, login dismiss 1, sync done 0, and only then does
	 * the dialog close.
	 */
	private fun loginPhilips() {
		showLoading()

		val manager = PhilipsServiceManager.getInstance()
		deviceManager = manager.getApplianceManager(context)
		cloudClient = manager.getCloudSession(app)
		cloudClient!!.login(object : CloudCallback<PhilipsUser>() {
			override fun onSuccess(philipsUser: PhilipsUser) {
				syncCloudDevices()

				dismissLoading()
			}

			override fun onFailure(msg: String) {
				if (user != null) {
					view!!.setLoginEnabled(true)
				}

				dismissLoading()
			}
		})
	}

	/**
	 * Same login as loginPhilips, but it is followed by pullCloudDevices and never changes whether
	 * login is enabled.
	 */
	fun loadPhilipsDevices() {
		showLoading()

		val manager = PhilipsServiceManager.getInstance()
		deviceManager = manager.getApplianceManager(context)
		cloudClient = manager.getCloudSession(app)
		cloudClient!!.login(object : CloudCallback<PhilipsUser>() {
			override fun onSuccess(philipsUser: PhilipsUser) {
				pullCloudDevices()

				dismissLoading()
			}

			override fun onFailure(msg: String) {
				dismissLoading()
			}
		})
	}

	/**
	 * Finds the cloud-only devices the same way syncCloudDevices does, then hands them to
	 * uploadDevices.
	 */
	private fun pullCloudDevices() {
		showLoading()
		cloudClient?.listDevices(object : CloudCallback<ArrayList<CloudDevice>>() {
			override fun onSuccess(cloudList: ArrayList<CloudDevice>) {
				val deleteList = ArrayList<String>()
				val dbDevices = repository.deviceInfos
				if (!ViewUtils.isEmpty(dbDevices)) {
					for (d in dbDevices!!) {
						if (!cloudList.remove(d)) {
							deleteList.add(d.deviceId)
						}
					}
				}

				if (!ViewUtils.isEmpty(cloudList)) {
					uploadDevices(cloudList)
				}

				dismissLoading()
			}

			override fun onFailure(msg: String) {
				dismissLoading()
			}
		})
	}

	/**
	 * Only the device ids are sent; the returned list does not change any state here.
	 */
	private fun uploadDevices(list: ArrayList<CloudDevice>) {
		showLoading()
		val deviceIds = Array(list.size){
			list[it].deviceId
		}
		cloudClient?.batchUnbindDevices(deviceIds, object : CloudCallback<ArrayList<String>>() {
			override fun onSuccess(result: ArrayList<String>) {

				dismissLoading()
			}

			override fun onFailure(msg: String) {
				dismissLoading()
			}

		})
	}

	/**
	 * Signs out of user registration and the cloud session, then clears the stored account and the
	 * secondary config.
	 */
	fun logout() {
		val manager = PhilipsServiceManager.getInstance()
		manager.getUserRegistration(context).logout()
		user = null
		cloudClient?.logout()

		repository.clearPhilipsAccount()
		app!!.secondaryConfig = null
		AppEvents.trackLogoutPhilips()
	}

	private fun removeDeviceIds(list: ArrayList<String>) {
		showLoading()
		cloudClient?.batchBindDevices(list.toTypedArray(), app?.getPlatform(), app?.getPushRegistrationId(),
				object : CloudCallback<ArrayList<CloudDevice>?>() {
					override fun onSuccess(result: ArrayList<CloudDevice>?) {

						dismissLoading()
					}

					override fun onFailure(msg: String) {
						dismissLoading()
					}

				})
	}

	fun hasUser(): Boolean {
		return user != null
	}

	/**
	 * An empty userId disables login and starts nothing; an empty token makes startUserTask return
	 * without showing the loading dialog.
	 */
	fun login(userId: String?, token: String?) {
		if (TextUtils.isEmpty(userId)) {
			view!!.setLoginEnabled(false)
			return
		}

		startUserTask(userId!!, token)
	}

	private fun startUserTask(userId: String, token: String?) {
		if (TextUtils.isEmpty(token)) return
		showLoading()

		userTask = UserLoginTask(userId, token)
		userTask!!.execute()
	}

	private inner class UserLoginTask(private val userId: String, private val token: String?) : AsyncTask<Void, Void, AccountBean>() {

		private var mergeFailed = false

		override fun doInBackground(vararg vv: Void): AccountBean {
			val client = userDb
			// For userId "u1" and token "t1" this gives "PHILIPS:u1:t1".
			val accountToken = String.format("PHILIPS:%s:%s", userId, token)
			val info =
					client!!.getConfigByToken(accountToken, "philips")
			info.userId = userId
			info.accessToken = token
			// Any exception here is printed and marks the merge as failed, so onPostExecute
			// does not treat the account as a success.
			try {
				// Merge example: cloud devices [X, Y] and stored [Y]. Y is removed from the cloud
				// list, [X] is saved, stored becomes [Y, X], and that list is uploaded. If the
				// cloud list is empty, the stored list is uploaded unchanged.
				if (info.isSuccess()) {
					val cloudDevices = info.devices
					val dbDevices = repository.type2Or4Devices
					if (!ViewUtils.isEmpty(cloudDevices)) {
						for (d in dbDevices!!) {
							cloudDevices!!.remove(d)
						}

						repository.updateDevices(cloudDevices)
						dbDevices.addAll(cloudDevices!!)
					}

					info.devices = dbDevices
					userDb!!.uploadConfig(info)
				}
			} catch (e: Exception) {
				e.printStackTrace()
				mergeFailed = true
			}

			return info
		}

		/**
		 * Runs on the main thread. It clears the task and tracks the login attempt whatever the
		 * outcome; success needs both a server success and a merge with no exception.
		 */
		override fun onPostExecute(accountBean: AccountBean) {
			userTask = null

			dismissLoading()

			AppEvents.trackLoginPhilips()
			if (accountBean.isSuccess() && !mergeFailed) {
				accountBean.accountType = "philips"
				accountBean.account = "P"
				user = accountBean

				app?.secondaryConfig = accountBean
				repository.saveAccount(accountBean)
				// Runs after user is set, so a failed cloud login can still re-enable the login
				// control.
				loginPhilips()
				if(!ViewUtils.isEmpty(accountBean.devices)){
					context!!.sendBroadcast(Intent("com.galrilor.airindex.DICOMM_ADDED"))
				}
				AppEvents.trackPhilipsSync("merge")
			} else {
				val message = String.format("%s  %s", context!!.getString(R.string.network_obtain_data_fail), accountBean.status)
				ToastHelper.Toaster.show(message, Toast.LENGTH_LONG)
			}

		}


	}

	/**
	 * Cancels a task that is still pending or running, interrupting it; a task that is already
	 * cancelled or finished stays in userTask.
	 */
	private fun cancelUserTask() {
		userTask?.run {
			if (isCancelled) return
			if (status == AsyncTask.Status.FINISHED) return

			cancel(true)
			userTask = null
		}
	}

	/**
	 * Mirrors addLocalDevices: it removes the stored account's user id and reports REMOVE, and
	 * does nothing without an account.
	 */
	fun removeLocalDevices() {
		if(this.user ==null) return
		val deviceManager = DeviceManager.getInstance() ?: return
		val devices = deviceManager.deviceList
		if(ViewUtils.isEmpty(devices)) return
		val cloud = CloudSession.getInstance()
		devices.forEach {
			(it as? ControlContract)?.removeUserId(user!!.userId)
			cloud ?: return@forEach
			cloud.updateAlexaStatus(it.eui64, "REMOVE")
		}
	}

}
