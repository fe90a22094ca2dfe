// Stand-in for the Janrain Engage SDK's token URL response (a sign-in service, not rebuilt here), under the name the tree gives it.
package engage;

public class TokenUrlResponse {
}
