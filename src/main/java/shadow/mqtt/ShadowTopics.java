/*
 * Builds the MQTT topic names for one device's shadow, all under $aws/things/<deviceId>/shadow/:
 * the get and update request topics, their accepted and rejected reply topics, and a get wildcard.
 * deviceId is concatenated as given.
 */
package shadow.mqtt;

public class ShadowTopics {

    //已更新物影回调接收topic
    public static String shadowUpdateAcceptedTopic(String deviceId) {
        return "$aws/things/" + deviceId + "/shadow/update/accepted";
    }

    //获取最新物影回调接收topic
    public static String shadowGetAcceptedTopic(String deviceId) {
        return "$aws/things/" + deviceId + "/shadow/get/accepted";
    }

    //获取物影主题
    public static String shadowGetTopic(String deviceId) {
        return "$aws/things/" + deviceId + "/shadow/get";
    }

    //物影更新被拒绝topic
    public static String shadowUpdateRejectedTopic(String deviceId) {
        return "$aws/things/" + deviceId + "/shadow/update/rejected";
    }

    //通用get物影topic
    public static String shadowGetWildcardTopic(String deviceId) {
        // The trailing # matches every level below get, such as get/accepted and get/rejected.
        return "$aws/things/" + deviceId + "/shadow/get/#";
    }

    //反馈物影主题
    public static String shadowUpdateTopic(String deviceId) {
        return "$aws/things/" + deviceId + "/shadow/update";
    }
}
