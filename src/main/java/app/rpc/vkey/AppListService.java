/*
 * Declares one remote call, tagged by annotation with an operation name, that takes an app-list
 * command request and returns its result.
 */
package app.rpc.vkey;

import com.alipay.tscenter.biz.rpc.vkeydfp.request.AppListCmdRequest;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.AppListCmdResult;

public interface AppListService {

    @com.alipay.mobile.framework.service.annotation.a_2(a = "alipay.security.vkeyDFP.appListCmd.get")
    AppListCmdResult queryAppList(AppListCmdRequest request);
}
