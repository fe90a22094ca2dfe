package devicedata;

import com.alipay.tscenter.biz.rpc.vkeydfp.request.DeviceDataReportRequest;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.DeviceDataReportResult;

import common.LogUtil;

/**
 * Performs one report on a worker thread and publishes the outcome in
 * DeviceDataServiceImpl.lastReportResult, which reportDeviceData polls.
 */
final class ReportTask implements Runnable {
	final DeviceDataServiceImpl service;
	final DeviceDataReportRequest req;

	ReportTask(DeviceDataServiceImpl service, DeviceDataReportRequest req) {
		this.service = service;
		this.req = req;
	}

	@Override
	public final void run() {
		try {
			DeviceDataServiceImpl.lastReportResult = this.service.deviceRpc.reportDeviceData(this.req);
		} catch (Throwable e) {
			// Any Throwable becomes a failed result carrying the stack trace, so the polling
			// caller stops waiting.
			DeviceDataServiceImpl.lastReportResult = new DeviceDataReportResult();
			DeviceDataServiceImpl.lastReportResult.success = false;
			DeviceDataServiceImpl.lastReportResult.resultCode = ("static data rpc upload error, " + LogUtil.stackTrace(e));
			LogUtil.stackTrace(e);
		}
	}
}
