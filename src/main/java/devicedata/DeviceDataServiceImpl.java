package devicedata;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.vkeydfp.request.AppListCmdRequest;
import com.alipay.tscenter.biz.rpc.vkeydfp.request.DeviceDataReportRequest;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.AppListCmdResult;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.AppListResult;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.DeviceDataReportResult;

import app.rpc.cloud.CloudRpcService;
import app.rpc.vkey.AppListService;
import app.rpc.vkey.DeviceDataReportService;

import common.LogUtil;
import common.StringUtil;

import protocol.CloudProtocol;

import rpc.DefaultRpcFactory;
import rpc.RpcFactory;
import rpc.RpcInvokeContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceDataServiceImpl implements DeviceDataService {

	
	/**
	 * Last device data report result, when asyn report, the report finish will update this value.
	 */
    static DeviceDataReportResult lastReportResult;

	private static DeviceDataServiceImpl instance;

	private RpcFactory rpcClient = null;

	private CloudRpcService cloudRpc = null;

	DeviceDataReportService deviceRpc = null;

	private AppListService appListRpc = null;

	/**
	 * One shared instance; only the context of the first call reaches the RPC factory.
	 */
	public static synchronized DeviceDataServiceImpl getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceDataServiceImpl(context);
		}
		return instance;
	}

	private DeviceDataServiceImpl(Context mContext) {
		// If anything here throws, the remaining proxies stay null; reportSuccess and
		// reportDeviceData check theirs, queryAppList relies on its catch.
		try {
			RpcInvokeContext rpcInvokeContext = new RpcInvokeContext();

			// set the protocol type of network request
			rpcInvokeContext.protocol = CloudProtocol.getProtocol();
			// create Rpc proxy instance
			rpcClient = new DefaultRpcFactory(mContext);
			cloudRpc = rpcClient.getRpcProxy(CloudRpcService.class, rpcInvokeContext);
			deviceRpc = rpcClient.getRpcProxy(DeviceDataReportService.class, rpcInvokeContext);
			appListRpc = rpcClient.getRpcProxy(AppListService.class, rpcInvokeContext);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}


	@Override
	public final AppListResult queryAppList(String os, String userId, String token, String apdid) {
		AppListCmdResult result = null;

		try {
			AppListCmdRequest request = new AppListCmdRequest();
			request.os = os;
			request.apdid = apdid;
			request.userId = userId;
			request.token = token;

			// Any exception, including a missing proxy, is swallowed and null is returned.
			result = appListRpc.queryAppList(request);
		} catch (Exception e) {
		}
		
		return result;
	}
	
	@Override
	public final boolean reportSuccess(String did){
		if (StringUtil.isBlank(did)) {
			return false;
		}
		if (cloudRpc != null) {
			String resultManager = null;

			try {
				// A failed submit leaves resultManager null, which ends in false.
				resultManager = cloudRpc.submit(StringUtil.encode(did));
			} catch (Exception e) {
			}

			if (!StringUtil.isBlank(resultManager)) {
				boolean result = false;
				try {
					// A missing "success" key or unparsable JSON is logged and yields false.
					result = (Boolean) new JSONObject(resultManager).get("success");
				} catch (JSONException e) {
					LogUtil.logException(e);
				}
				return result;
			}
		}
		return false;
	}
	
    /**
     * Report the client static data.
     */
	@Override
	public final DeviceDataReportResult reportDeviceData(DeviceDataReportRequest req) {
		try {
			if (deviceRpc != null) {
				
				// Wait budget in milliseconds: 300000 ms polled every 50 ms is about six thousand
				// checks, roughly five minutes.
				int count = 300000;
				// Cleared before the worker starts, so the loop waits for this call's result and
				// not an earlier one.
				lastReportResult = null;
				Thread t = new Thread(new ReportTask(this, req));
				t.start();


				// Ends once ReportTask stores a result or the budget runs out; on timeout null is
				// returned while the worker keeps running.
				while( (lastReportResult == null) && count >= 0){
					Thread.sleep(50);
					count -= 50;
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}

		return lastReportResult;
	}
}
