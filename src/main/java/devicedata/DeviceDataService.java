package devicedata;

import com.alipay.tscenter.biz.rpc.vkeydfp.request.DeviceDataReportRequest;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.AppListResult;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.DeviceDataReportResult;

/**
 * Device data reporting, report acknowledgement and app list queries, each carried over RPC.
 */
public interface DeviceDataService {
	
	public DeviceDataReportResult reportDeviceData(DeviceDataReportRequest req);
	
	public boolean reportSuccess(String apdid);
	
	public AppListResult queryAppList(String os, String userId, String token, String apdid);
}
