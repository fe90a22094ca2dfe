package fennobex.request;

/**
 * The parameters of one purifier command. CommandProtocol casts it to the request type of the
 * command it builds (setSpeed to SpeedRequest, setDate to DateRequest, ...); read commands carry
 * none.
 */
public interface CommandRequest {
}
