package fennobex.response;

/**
 * The decoded payload of one purifier reply, carried by CommandResult.
 */
public interface FennobexResponse {
}
