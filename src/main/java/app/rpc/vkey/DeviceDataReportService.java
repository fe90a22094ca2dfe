/*
 * Declares one remote call, tagged by annotation with an operation name, that sends a device data
 * report and returns its result.
 */
package app.rpc.vkey;

import com.alipay.tscenter.biz.rpc.vkeydfp.request.DeviceDataReportRequest;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.DeviceDataReportResult;

public interface DeviceDataReportService {
	
	@com.alipay.mobile.framework.service.annotation.a_2(a = "alipay.security.vkeyDFP.staticData.report")
	public DeviceDataReportResult reportDeviceData(DeviceDataReportRequest request);
}
