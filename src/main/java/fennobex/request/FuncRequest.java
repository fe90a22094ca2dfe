package fennobex.request;

/**
 * One write to the purifier: the command name and its parameters (null for read commands), as
 * BleConnection's ACTION_BLE_WRITE takes them.
 */
public class FuncRequest {

    private String funcName;
    private CommandRequest request;

    public FuncRequest(String funcName, CommandRequest request) {
        this.funcName = funcName;
        this.request = request;
    }

    public String getFuncName() {
        return funcName;
    }

    public CommandRequest getRequest() {
        return request;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public void setRequest(CommandRequest request) {
        this.request = request;
    }
}
