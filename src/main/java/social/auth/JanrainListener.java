package social.auth;

import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;

import engage.TokenUrlResponse;

/**
 * Callbacks for Janrain Engage authentication and social publishing events.
 */
public interface JanrainListener {

    // Called when the call to the token URL fails
    void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, EngageError error, String provider);

    // Called when authentication completed with an error
    void jrAuthenticationDidFailWithError(EngageError error, String provider);

    void jrAuthenticationDidNotComplete();

    /**
     * Called once the token URL has been reached, with its response, the access token and the
     * provider.
     */
    void jrAuthenticationDidReachTokenUrl(String tokenUrl, TokenUrlResponse response, String accessToken, String provider);

    // Called when authentication finished successfully
    void jrAuthenticationDidSucceedForUser(JRDictionary auth_info, String provider);

    // Called when Engage library fails to show the authentication dialog
    void jrEngageDialogDidFailToShowWithError(EngageError error);

    // Called when every activity posting is done
    void jrSocialDidCompletePublishing();

    // Called when publishing did not complete
    void jrSocialDidNotCompletePublishing();

    // Called when some activity published successfully
    void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider);

    // Called when publishing failed on some activity
    void jrSocialPublishJRActivityDidFail(JRActivityObject activity, EngageError error, String provider);

    /**
     * Base class whose optional callbacks do nothing. The three authentication outcomes (failure,
     * not completed, success) stay abstract, so every subclass must handle them.
     */
    abstract class JanrainListenerAdapter implements JanrainListener {
        @Override
        public void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, EngageError error, String provider) {

        }

        @Override
        public abstract void jrAuthenticationDidFailWithError(EngageError error, String provider);

        @Override
        public abstract void jrAuthenticationDidNotComplete();

        @Override
        public void jrAuthenticationDidReachTokenUrl(String tokenUrl, TokenUrlResponse response, String accessToken, String provider) {

        }

        @Override
        public abstract void jrAuthenticationDidSucceedForUser(JRDictionary authInfo, String provider);

        @Override
        public void jrEngageDialogDidFailToShowWithError(EngageError error) {

        }

        @Override
        public void jrSocialDidCompletePublishing() {

        }

        @Override
        public void jrSocialDidNotCompletePublishing() {

        }

        @Override
        public void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider) {

        }

        @Override
        public void jrSocialPublishJRActivityDidFail(JRActivityObject activity, EngageError error, String provider) {

        }
    }
}
