/*
 * Fills the dependencies of registration screens, presenters, settings and user objects as the
 * RegistrationInjector, and hands out app-infra services through getters. Builder gathers the
 * network, app-infra and registration modules and creates a config module itself. The private
 * constructor keeps the app-infra and registration modules and calls initialize, which turns
 * module factories into provider fields. Each public inject method forwards to a private helper.
 * That helper pulls values from those providers, or from static factories given the kept modules,
 * and passes them to the target through the target's MembersInjector class.
 */
package app.di;

import appinfra.RegistrationAppInfra;

import com.philips.cdp.registration.User;
import com.philips.cdp.registration.User_MembersInjector;
import com.philips.cdp.registration.configuration.ConfigurationHolder;
import com.philips.cdp.registration.configuration.ConfigurationHolder_MembersInjector;
import com.philips.cdp.registration.configuration.RegistrationConfig;
import com.philips.cdp.registration.configuration.RegistrationConfiguration;
import com.philips.cdp.registration.configuration.RegistrationConfiguration_MembersInjector;
import com.philips.cdp.registration.configuration.RegistrationSettings;
import com.philips.cdp.registration.hsdp.HsdpUser;
import com.philips.cdp.registration.hsdp.HsdpUser_MembersInjector;
import com.philips.cdp.registration.settings.RegistrationHelper;
import com.philips.cdp.registration.settings.RegistrationHelper_MembersInjector;
import com.philips.cdp.registration.settings.SettingsStore;
import com.philips.cdp.registration.settings.SettingsStore_MembersInjector;
import com.philips.cdp.registration.settings.UserRegistrationInitializer;
import com.philips.cdp.registration.settings.UserRegistrationInitializer_MembersInjector;
import com.philips.cdp.registration.ui.social.AlmostDoneFragment;
import com.philips.cdp.registration.ui.social.AlmostDoneFragment_MembersInjector;
import com.philips.cdp.registration.ui.social.MergeAccountFragment;
import com.philips.cdp.registration.ui.social.MergeAccountFragment_MembersInjector;
import com.philips.cdp.registration.ui.social.MergeSocialToSocialAccountFragment;
import com.philips.cdp.registration.ui.social.MergeSocialToSocialAccountFragment_MembersInjector;
import com.philips.cdp.registration.ui.social.SocialFragment;
import com.philips.cdp.registration.ui.social.SocialFragment_MembersInjector;
import com.philips.cdp.registration.ui.social.SocialHandler;
import com.philips.cdp.registration.ui.social.SocialHandler_MembersInjector;
import com.philips.cdp.registration.ui.social.SocialView;
import com.philips.cdp.registration.ui.social.SocialView_MembersInjector;
import com.philips.cdp.registration.ui.traditional.AccountActivationFragment;
import com.philips.cdp.registration.ui.traditional.AccountActivationFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.AccountActivationResendMailFragment;
import com.philips.cdp.registration.ui.traditional.AccountActivationResendMailFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.CreateAccountFragment;
import com.philips.cdp.registration.ui.traditional.CreateAccountFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.DataPoint;
import com.philips.cdp.registration.ui.traditional.DataPoint_MembersInjector;
import com.philips.cdp.registration.ui.traditional.ForgotPasswordFragment;
import com.philips.cdp.registration.ui.traditional.ForgotPasswordFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.HomeFragment;
import com.philips.cdp.registration.ui.traditional.HomePresenter;
import com.philips.cdp.registration.ui.traditional.HomePresenter_MembersInjector;
import com.philips.cdp.registration.ui.traditional.MarketingAccountFragment;
import com.philips.cdp.registration.ui.traditional.MarketingAccountFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.PreferenceView;
import com.philips.cdp.registration.ui.traditional.RegistrationFragment;
import com.philips.cdp.registration.ui.traditional.RegistrationFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.RegistrationView;
import com.philips.cdp.registration.ui.traditional.SignInAccountFragment;
import com.philips.cdp.registration.ui.traditional.SignInAccountFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.TraditionalScreen;
import com.philips.cdp.registration.ui.traditional.TraditionalScreen_MembersInjector;
import com.philips.cdp.registration.ui.traditional.mobile.MobileAccountView;
import com.philips.cdp.registration.ui.traditional.mobile.MobileAccountView_MembersInjector;
import com.philips.cdp.registration.ui.traditional.mobile.MobileForgotPassVerifyCodeFragment;
import com.philips.cdp.registration.ui.traditional.mobile.MobileForgotPassVerifyCodeFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.mobile.MobileForgotPassVerifyResendCodeFragment;
import com.philips.cdp.registration.ui.traditional.mobile.MobileForgotPassVerifyResendCodeFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.mobile.MobileHandler;
import com.philips.cdp.registration.ui.traditional.mobile.MobileHandler_MembersInjector;
import com.philips.cdp.registration.ui.traditional.mobile.MobileResendScreen;
import com.philips.cdp.registration.ui.traditional.mobile.MobileResendScreen_MembersInjector;
import com.philips.cdp.registration.ui.traditional.mobile.MobileVerifyCodeFragment;
import com.philips.cdp.registration.ui.traditional.mobile.MobileVerifyCodeFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.mobile.MobileVerifyPresenter;
import com.philips.cdp.registration.ui.traditional.mobile.MobileVerifyPresenter_MembersInjector;
import com.philips.cdp.registration.ui.traditional.mobile.MobileVerifyResendCodeFragment;
import com.philips.cdp.registration.ui.traditional.mobile.MobileVerifyResendCodeFragment_MembersInjector;
import com.philips.cdp.registration.ui.traditional.mobile.MobileVerifyView;
import com.philips.cdp.registration.ui.traditional.mobile.MobileVerifyView_MembersInjector;
import com.philips.cdp.registration.ui.utils.NetworkStateReceiver;
import com.philips.cdp.registration.ui.utils.NetworkStateReceiver_MembersInjector;
import com.philips.cdp.registration.ui.utils.NetworkUtility;
import com.philips.platform.appinfra.abtestclient.ABTestClientInterface;
import com.philips.platform.appinfra.logging.CloudLoggingInterface;
import com.philips.platform.appinfra.logging.LoggingInterface;
import com.philips.platform.appinfra.rest.RestInterface;
import com.philips.platform.appinfra.securestorage.SecureStorageInterface;
import com.philips.platform.appinfra.tagging.AppTaggingInterface;

import config.ConfigurationReader;
import config.ConfigurationReader_MembersInjector;

import hsdp.HsdpAppInfra;

import javax.inject.Provider;

/**
 * Instances come only from Builder.build because the constructor is private, and the constructor
 * runs initialize, so the provider fields are set before any inject or get method can be called.
 */
public final class RegistrationComponent implements RegistrationInjector {
    /**
     * Read by 18 of the 34 private inject helpers, more than any other dependency; get is called
     * at each injection rather than its result being cached in this class.
     */
    private Provider<NetworkUtility> networkUtilityProvider;

    /**
     * Read only by getLoggingInterface; no inject helper hands a LoggingInterface to a target.
     */
    private Provider<LoggingInterface> loggingInterfaceProvider;

    /**
     * Read only by getCloudLoggingInterface.
     */
    private Provider<CloudLoggingInterface> cloudLoggingProvider;

    /**
     * Read both by the SettingsStore helper and by getSecureStorageInterface, so both draw on one
     * provider.
     */
    private Provider<SecureStorageInterface> secureStorageProvider;

    /**
     * Read only by getABTestClientInterface.
     */
    private Provider<ABTestClientInterface> abTestClientProvider;

    /**
     * Read only by getAppTaggingInterface.
     */
    private Provider<AppTaggingInterface> appTaggingProvider;

    /**
     * Holds RegistrationSettings despite its name and is built from the config module; the
     * HsdpUser, RegistrationConfiguration and SettingsStore helpers read it. It is separate from
     * configurationProvider, which holds RegistrationConfig.
     */
    private Provider<RegistrationSettings> registrationConfigurationProvider;

    /**
     * Supplies RegistrationHelper to the account-activation, resend-mail, DataPoint and
     * forgot-password helpers, while RegistrationHelper itself is also an injection target through
     * injectHelperView.
     */
    private Provider<RegistrationHelper> registrationHelperProvider;

    /**
     * Holds RegistrationAppInfra despite its name; only the DataPoint and forgot-password helpers
     * read it.
     */
    private Provider<RegistrationAppInfra> userRegistrationProvider;

    /**
     * Built from the app-infra module; the ConfigurationHolder helper is its only reader.
     */
    private Provider<HsdpAppInfra> hsdpProvider;

    /**
     * Holds RegistrationConfig; read by the HomePresenter and RegistrationConfiguration helpers.
     */
    private Provider<RegistrationConfig> configurationProvider;

    /**
     * Kept after construction because ServiceDiscoveryFactory, AppConfigurationFactory,
     * HelperServiceFactory and RestInterfaceFactory are called with it at each injection or get,
     * not through provider fields; without it those helpers would have nothing to ask.
     */
    private final AppInfraModule appDependencies;

    private final RegistrationModule registrationModule;

    /**
     * Turns each module factory into a stored provider: the factory's create result is passed to
     * yc.a_2.a and that result is kept. It reads only its parameters, never the fields, so it does
     * not rely on the constructor having set appDependencies or registrationModule first. The
     * network and config modules are used only here, which is why no field holds them.
     */
    private void initialize(final NetworkModule networkModuleParam, final AppInfraModule appDependenciesParam, final RegistrationConfigModule componentModuleParam, final RegistrationModule registrationModuleParam) {
        // The factory's get calls NetworkModule.provideNetworkUtility and passes the result
        // through yc.b_2.c before returning it.
        this.networkUtilityProvider = yc.a_2.a(NetworkUtilityFactory.create(networkModuleParam));
        this.loggingInterfaceProvider = yc.a_2.a(LoggingProvider.create(appDependenciesParam));
        this.cloudLoggingProvider = yc.a_2.a(CloudLoggingProvider.create(appDependenciesParam));
        this.secureStorageProvider = yc.a_2.a(SecureStorageProvider.create(appDependenciesParam));
        this.abTestClientProvider = yc.a_2.a(AbTestClientProvider.create(appDependenciesParam));
        this.appTaggingProvider = yc.a_2.a(AppTaggingProvider.create(appDependenciesParam));
        // This provider and configurationProvider both draw on the config module, which build
        // always fills with a RegistrationConfigModule, so these lines never receive null from
        // build.
        this.registrationConfigurationProvider = yc.a_2.a(RegistrationSettingsProvider.create(componentModuleParam));
        // RegistrationModule's provideRegistrationHelper and provideAppInfra return the
        // getInstance results of their types and are marked @Singleton.
        this.registrationHelperProvider = yc.a_2.a(RegistrationHelperProvider.create(registrationModuleParam));
        this.userRegistrationProvider = yc.a_2.a(RegistrationAppInfraProvider.create(registrationModuleParam));
        this.hsdpProvider = yc.a_2.a(AppInfraProvider.create(appDependenciesParam));
        this.configurationProvider = yc.a_2.a(RegistrationConfigProvider.create(componentModuleParam));
    }

    /**
     * Every private helper has this shape: it takes the target, passes each dependency to it
     * through that type's MembersInjector, and returns the same target, which the public overrides
     * ignore. Provider values are fetched with get at the moment of injection, not when the
     * component is built.
     */
    private AccountActivationFragment injectAccountActivationFragment(final AccountActivationFragment instance) {
        AccountActivationFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        AccountActivationFragment_MembersInjector.injectRegistrationHelper(instance, registrationHelperProvider.get());
        return instance;
    }

    /**
     * Two provider values plus a DependencyProvider and a User, the last two asked from static
     * factories with the stored registrationModule on every call rather than from provider fields.
     */
    private AccountActivationResendMailFragment injectAccountActivationResendMailFragment(final AccountActivationResendMailFragment instance) {
        AccountActivationResendMailFragment_MembersInjector.injectDependencyProvider(instance, DependencyProviderFactory.provideDependencyProvider(registrationModule));
        AccountActivationResendMailFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        AccountActivationResendMailFragment_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        AccountActivationResendMailFragment_MembersInjector.injectRegistrationHelper(instance, registrationHelperProvider.get());
        return instance;
    }

    /**
     * Named for a fragment but takes a MobileAccountView, reached through injectMobileAccountView;
     * it receives only a DependencyProvider, with no NetworkUtility.
     */
    private MobileAccountView injectMobileAccountFragment(final MobileAccountView instance) {
        MobileAccountView_MembersInjector.injectDependencyProvider(instance, DependencyProviderFactory.provideDependencyProvider(registrationModule));
        return instance;
    }

    /**
     * AlmostDoneFragment gets only a User, from UserFactory on each call.
     */
    private AlmostDoneFragment injectAlmostDoneFragment(final AlmostDoneFragment instance) {
        AlmostDoneFragment_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        return instance;
    }

    /**
     * Target of the public injectSocialView, which takes a SocialFragment; it gets only a User.
     */
    private SocialFragment injectSocialFragment(final SocialFragment instance) {
        SocialFragment_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        return instance;
    }

    /**
     * Named for a configuration object but takes a ConfigurationHolder, reached through
     * injectConfigurationHolder; its HsdpAppInfra comes from hsdpProvider.
     */
    private ConfigurationHolder injectConfigurationObject(final ConfigurationHolder instance) {
        ConfigurationHolder_MembersInjector.injectHsdpAppInfra(instance, hsdpProvider.get());
        return instance;
    }

    /**
     * CreateAccountFragment receives only NetworkUtility.
     */
    private CreateAccountFragment injectCreateAccountFragment(final CreateAccountFragment instance) {
        CreateAccountFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    /**
     * Handles a DataPoint though the name says TraditionalFragment, reached through
     * injectTraditionalView; it needs a User from the registration module plus the
     * RegistrationHelper and RegistrationAppInfra providers.
     */
    private DataPoint injectTraditionalFragment(final DataPoint instance) {
        DataPoint_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        DataPoint_MembersInjector.injectRegistrationHelper(instance, registrationHelperProvider.get());
        DataPoint_MembersInjector.injectRegistrationAppInfra(instance, userRegistrationProvider.get());
        return instance;
    }

    /**
     * Receives the same three values as the DataPoint helper plus NetworkUtility.
     */
    private ForgotPasswordFragment injectForgotPasswordFragment(final ForgotPasswordFragment instance) {
        ForgotPasswordFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        ForgotPasswordFragment_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        ForgotPasswordFragment_MembersInjector.injectRegistrationHelper(instance, registrationHelperProvider.get());
        ForgotPasswordFragment_MembersInjector.injectRegistrationAppInfra(instance, userRegistrationProvider.get());
        return instance;
    }

    /**
     * ServiceDiscovery is asked from ServiceDiscoveryFactory with the stored app-infra module on
     * each call, not held in a provider field.
     */
    private TraditionalScreen injectTraditionalScreen(final TraditionalScreen instance) {
        TraditionalScreen_MembersInjector.injectServiceDiscovery(instance, ServiceDiscoveryFactory.provideServiceDiscovery(appDependencies));
        return instance;
    }

    /**
     * Receives five values, more than any other target, from all three sources this class uses:
     * provider fields, static factories given the app-infra module, and UserFactory given the
     * registration module.
     */
    private HomePresenter injectHomePresenter(final HomePresenter instance) {
        HomePresenter_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        HomePresenter_MembersInjector.injectRegistrationConfig(instance, configurationProvider.get());
        HomePresenter_MembersInjector.injectAppConfiguration(instance, AppConfigurationFactory.provideAppConfiguration(appDependencies));
        HomePresenter_MembersInjector.injectServiceDiscovery(instance, ServiceDiscoveryFactory.provideServiceDiscovery(appDependencies));
        HomePresenter_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        return instance;
    }

    /**
     * HsdpUser gets RegistrationSettings from registrationConfigurationProvider plus
     * NetworkUtility.
     */
    private HsdpUser injectHsdpUser(final HsdpUser instance) {
        HsdpUser_MembersInjector.injectRegistrationSettings(instance, registrationConfigurationProvider.get());
        HsdpUser_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    private MarketingAccountFragment injectMarketingFragment(final MarketingAccountFragment instance) {
        MarketingAccountFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    /**
     * Both merge fragments receive the same pair: NetworkUtility and a User.
     */
    private MergeAccountFragment injectMergeAccountFragment(final MergeAccountFragment instance) {
        MergeAccountFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        MergeAccountFragment_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        return instance;
    }

    /**
     * Private overload for SocialView under the name injectSocialView; the public injectSocialView
     * takes a SocialFragment and goes to injectSocialFragment instead. A SocialView reaches this
     * helper only through injectSocialViewOverride, and Java picks between the two same-named
     * methods by the argument's declared type.
     */
    private SocialView injectSocialView(final SocialView instance) {
        SocialView_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        return instance;
    }

    private MergeSocialToSocialAccountFragment injectMergeSocialFragment(final MergeSocialToSocialAccountFragment instance) {
        MergeSocialToSocialAccountFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        MergeSocialToSocialAccountFragment_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        return instance;
    }

    /**
     * SocialHandler gets only a User.
     */
    private SocialHandler injectSocialHandler(final SocialHandler instance) {
        SocialHandler_MembersInjector.injectUser(instance, UserFactory.provideUser(registrationModule));
        return instance;
    }

    /**
     * The forgot-password code fragment and its resend fragment each receive only NetworkUtility.
     */
    private MobileForgotPassVerifyCodeFragment injectMobileForgotPassFragment(final MobileForgotPassVerifyCodeFragment instance) {
        MobileForgotPassVerifyCodeFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    /**
     * MobileHandler gets only ServiceDiscovery, asked from the app-infra module on each call.
     */
    private MobileHandler injectMobileHandler(final MobileHandler instance) {
        MobileHandler_MembersInjector.injectServiceDiscovery(instance, ServiceDiscoveryFactory.provideServiceDiscovery(appDependencies));
        return instance;
    }

    private MobileForgotPassVerifyResendCodeFragment injectMobileForgotPassResendFragment(final MobileForgotPassVerifyResendCodeFragment instance) {
        MobileForgotPassVerifyResendCodeFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    /**
     * MobileVerifyPresenter gets only ServiceDiscovery, as MobileHandler and TraditionalScreen do.
     */
    private MobileVerifyPresenter injectMobileVerifyPresenter(final MobileVerifyPresenter instance) {
        MobileVerifyPresenter_MembersInjector.injectServiceDiscovery(instance, ServiceDiscoveryFactory.provideServiceDiscovery(appDependencies));
        return instance;
    }

    /**
     * Target of the public injectMobileVerifyView, which takes a MobileVerifyCodeFragment; the
     * private injectMobileVerifyView(MobileVerifyView) is a different method, reached only from
     * injectMobileVerifyViewHolder.
     */
    private MobileVerifyCodeFragment injectMobileVerifyFragment(final MobileVerifyCodeFragment instance) {
        MobileVerifyCodeFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    /**
     * Same name as the public injectMobileVerifyView but a different parameter type: a
     * MobileVerifyView gets ServiceDiscovery here, while a MobileVerifyCodeFragment gets
     * NetworkUtility through the public method.
     */
    private MobileVerifyView injectMobileVerifyView(final MobileVerifyView instance) {
        MobileVerifyView_MembersInjector.injectServiceDiscovery(instance, ServiceDiscoveryFactory.provideServiceDiscovery(appDependencies));
        return instance;
    }

    /**
     * Reached through injectMobileResendView(MobileVerifyResendCodeFragment); the other overload
     * of that public name takes a MobileResendScreen and injects different values.
     */
    private MobileVerifyResendCodeFragment injectMobileVerifyResendFragment(final MobileVerifyResendCodeFragment instance) {
        MobileVerifyResendCodeFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    /**
     * MobileResendScreen gets ServiceDiscovery and AppConfiguration, both asked from the app-infra
     * module.
     */
    private MobileResendScreen injectMobileResendScreen(final MobileResendScreen instance) {
        MobileResendScreen_MembersInjector.injectServiceDiscovery(instance, ServiceDiscoveryFactory.provideServiceDiscovery(appDependencies));
        MobileResendScreen_MembersInjector.injectAppConfiguration(instance, AppConfigurationFactory.provideAppConfiguration(appDependencies));
        return instance;
    }

    /**
     * NetworkStateReceiver receives only NetworkUtility.
     */
    private NetworkStateReceiver injectNetworkStateReceiver(final NetworkStateReceiver instance) {
        NetworkStateReceiver_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    /**
     * Receives both values built from the config module, RegistrationSettings and
     * RegistrationConfig, from two separate provider fields.
     */
    private RegistrationConfiguration injectRegistrationConfiguration(final RegistrationConfiguration instance) {
        RegistrationConfiguration_MembersInjector.injectRegistrationSettings(instance, registrationConfigurationProvider.get());
        RegistrationConfiguration_MembersInjector.injectRegistrationConfig(instance, configurationProvider.get());
        return instance;
    }

    private RegistrationFragment injectRegistrationFragment(final RegistrationFragment instance) {
        RegistrationFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    /**
     * RegistrationHelper is both supplied by registrationHelperProvider and injected here; this
     * helper gives it NetworkUtility and a HelperService asked from the app-infra module.
     */
    private RegistrationHelper injectRegistrationHelper(final RegistrationHelper instance) {
        RegistrationHelper_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        RegistrationHelper_MembersInjector.injectHelperService(instance, HelperServiceFactory.provideHelperService(appDependencies));
        return instance;
    }

    /**
     * SettingsStore is the only target given SecureStorageInterface; it also receives
     * RegistrationSettings and AppConfiguration.
     */
    private SettingsStore injectSettingsObject(final SettingsStore instance) {
        SettingsStore_MembersInjector.injectRegistrationSettings(instance, registrationConfigurationProvider.get());
        SettingsStore_MembersInjector.injectAppConfiguration(instance, AppConfigurationFactory.provideAppConfiguration(appDependencies));
        SettingsStore_MembersInjector.injectSecureStorage(instance, secureStorageProvider.get());
        return instance;
    }

    /**
     * ConfigurationReader receives only AppConfiguration.
     */
    private ConfigurationReader injectConfigurationReader(final ConfigurationReader instance) {
        ConfigurationReader_MembersInjector.injectAppConfiguration(instance, AppConfigurationFactory.provideAppConfiguration(appDependencies));
        return instance;
    }

    /**
     * SignInAccountFragment gets NetworkUtility and AppConfiguration.
     */
    private SignInAccountFragment injectSignInFragment(final SignInAccountFragment instance) {
        SignInAccountFragment_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        SignInAccountFragment_MembersInjector.injectAppConfiguration(instance, AppConfigurationFactory.provideAppConfiguration(appDependencies));
        return instance;
    }

    /**
     * User is both an injection target here and an object RegistrationModule.provideUser builds;
     * this helper gives it only NetworkUtility.
     */
    private User injectUser(final User instance) {
        User_MembersInjector.injectNetworkUtility(instance, networkUtilityProvider.get());
        return instance;
    }

    /**
     * UserRegistrationInitializer gets AppConfiguration and ServiceDiscovery, both from the
     * app-infra module.
     */
    private UserRegistrationInitializer injectUserRegistrationInitializer(final UserRegistrationInitializer instance) {
        UserRegistrationInitializer_MembersInjector.injectAppConfiguration(instance, AppConfigurationFactory.provideAppConfiguration(appDependencies));
        UserRegistrationInitializer_MembersInjector.injectServiceDiscovery(instance, ServiceDiscoveryFactory.provideServiceDiscovery(appDependencies));
        return instance;
    }

    /**
     * Routes a SocialView to the private injectSocialView; the public method actually named
     * injectSocialView handles SocialFragment. Like every public inject method, it forwards to one
     * private helper and drops the returned target.
     */
    @Override
    public void injectSocialViewOverride(final SocialView socialView) {
        injectSocialView(socialView);
    }

    @Override
    public void injectSignInView(final SignInAccountFragment signInAccountFragment) {
        injectSignInFragment(signInAccountFragment);
    }

    @Override
    public void injectConfigurationView(final RegistrationConfiguration registrationConfiguration) {
        injectRegistrationConfiguration(registrationConfiguration);
    }

    @Override
    public void injectHelperView(final RegistrationHelper registrationHelper) {
        injectRegistrationHelper(registrationHelper);
    }

    @Override
    public void injectReceiverView(final NetworkStateReceiver networkStateReceiver) {
        injectNetworkStateReceiver(networkStateReceiver);
    }

    @Override
    public void injectResendMailView(final AccountActivationResendMailFragment accountActivationResendMailFragment) {
        injectAccountActivationResendMailFragment(accountActivationResendMailFragment);
    }

    @Override
    public void injectScreenView(final TraditionalScreen traditionalScreen) {
        injectTraditionalScreen(traditionalScreen);
    }

    /**
     * A MobileVerifyCodeFragment goes to injectMobileVerifyFragment, not to the private
     * injectMobileVerifyView that shares this method's name.
     */
    @Override
    public void injectMobileVerifyView(final MobileVerifyCodeFragment mobileVerifyCodeFragment) {
        injectMobileVerifyFragment(mobileVerifyCodeFragment);
    }

    /**
     * Unlike the other getters, no provider field backs this one: RestInterfaceFactory is asked
     * with the stored app-infra module on every call.
     */
    @Override
    public RestInterface getRestInterface() {
        return RestInterfaceFactory.provideRestInterface(appDependencies);
    }

    @Override
    public void injectMobileVerifyPresenterView(final MobileVerifyPresenter mobileVerifyPresenterView) {
        injectMobileVerifyPresenter(mobileVerifyPresenterView);
    }

    @Override
    public void injectHsdpView(final HsdpUser hsdpUser) {
        injectHsdpUser(hsdpUser);
    }

    /**
     * One of two injectRegistrationView overloads. The argument's declared type, not its runtime
     * class, decides between this one, which injects NetworkUtility, and the RegistrationView one,
     * which leaves the target untouched.
     */
    @Override
    public void injectRegistrationView(final RegistrationFragment registrationFragment) {
        injectRegistrationFragment(registrationFragment);
    }

    @Override
    public void injectForgotPasswordView(final ForgotPasswordFragment forgotPasswordFragment) {
        injectForgotPasswordFragment(forgotPasswordFragment);
    }

    @Override
    public void injectRegistrationView(final RegistrationView registrationFragment) {
        // No-op
    }

    /**
     * Returns the cloud logging provider's get result at the moment of the call.
     */
    @Override
    public CloudLoggingInterface getCloudLoggingInterface() {
        return cloudLoggingProvider.get();
    }

    @Override
    public void injectConfigurationReaderView(final ConfigurationReader configurationReader) {
        injectConfigurationReader(configurationReader);
    }

    @Override
    public void injectConfigurationHolder(final ConfigurationHolder configurationHolder) {
        injectConfigurationObject(configurationHolder);
    }

    /**
     * Overload chosen for a MobileVerifyResendCodeFragment, which gets NetworkUtility; a
     * MobileResendScreen argument picks the other injectMobileResendView and gets ServiceDiscovery
     * and AppConfiguration.
     */
    @Override
    public void injectMobileResendView(final MobileVerifyResendCodeFragment mobileVerifyResendCodeFragment) {
        injectMobileVerifyResendFragment(mobileVerifyResendCodeFragment);
    }

    @Override
    public void injectSocialHandlerView(final SocialHandler socialHandlerView) {
        injectSocialHandler(socialHandlerView);
    }

    @Override
    public void injectHomeView(final HomeFragment homeFragment) {
        // No-op
    }

    @Override
    public void injectUserView(final User userView) {
        injectUser(userView);
    }

    @Override
    public void injectMergeSocialView(final MergeSocialToSocialAccountFragment mergeSocialView) {
        injectMergeSocialFragment(mergeSocialView);
    }

    @Override
    public void injectPreferenceView(final PreferenceView preferenceFragment) {
        // No-op
    }

    @Override
    public void injectMergeAccountView(final MergeAccountFragment mergeAccountView) {
        injectMergeAccountFragment(mergeAccountView);
    }

    @Override
    public void injectAlmostDoneView(final AlmostDoneFragment almostDoneView) {
        injectAlmostDoneFragment(almostDoneView);
    }

    @Override
    public void injectMobileForgotResendView(final MobileForgotPassVerifyResendCodeFragment mobileForgotPassVerifyResendCodeFragment) {
        injectMobileForgotPassResendFragment(mobileForgotPassVerifyResendCodeFragment);
    }

    @Override
    public AppTaggingInterface getAppTaggingInterface() {
        return appTaggingProvider.get();
    }

    @Override
    public LoggingInterface getLoggingInterface() {
        return loggingInterfaceProvider.get();
    }

    /**
     * Sends a MobileVerifyView to the private injectMobileVerifyView helper, despite the holder in
     * its name.
     */
    @Override
    public void injectMobileVerifyViewHolder(final MobileVerifyView mobileVerifyViewHolder) {
        injectMobileVerifyView(mobileVerifyViewHolder);
    }

    @Override
    public void injectMobileHandlerView(final MobileHandler mobileHandlerView) {
        injectMobileHandler(mobileHandlerView);
    }

    @Override
    public void injectMobileAccountView(final MobileAccountView mobileAccountView) {
        injectMobileAccountFragment(mobileAccountView);
    }

    @Override
    public void injectMobileForgotView(final MobileForgotPassVerifyCodeFragment mobileForgotPassVerifyCodeFragment) {
        injectMobileForgotPassFragment(mobileForgotPassVerifyCodeFragment);
    }

    @Override
    public void injectMarketingView(final MarketingAccountFragment marketingAccountFragment) {
        injectMarketingFragment(marketingAccountFragment);
    }

    @Override
    public void injectSettingsView(final SettingsStore settingsView) {
        injectSettingsObject(settingsView);
    }

    /**
     * A DataPoint goes to injectTraditionalFragment, which gives it three values.
     */
    @Override
    public void injectTraditionalView(final DataPoint traditionalView) {
        injectTraditionalFragment(traditionalView);
    }

    @Override
    public void injectHomePresenterView(final HomePresenter homePresenterView) {
        injectHomePresenter(homePresenterView);
    }

    @Override
    public void injectInitializerView(final UserRegistrationInitializer userRegistrationInitializerView) {
        injectUserRegistrationInitializer(userRegistrationInitializerView);
    }

    @Override
    public void injectCreateAccountView(final CreateAccountFragment createAccountView) {
        injectCreateAccountFragment(createAccountView);
    }

    @Override
    public void injectAccountActivationView(final AccountActivationFragment accountActivationView) {
        injectAccountActivationFragment(accountActivationView);
    }

    @Override
    public ABTestClientInterface getABTestClientInterface() {
        return abTestClientProvider.get();
    }

    /**
     * Takes a SocialFragment despite the name; a SocialView must go through
     * injectSocialViewOverride instead.
     */
    @Override
    public void injectSocialView(final SocialFragment socialView) {
        injectSocialFragment(socialView);
    }

    /**
     * MobileResendScreen overload of injectMobileResendView.
     */
    @Override
    public void injectMobileResendView(final MobileResendScreen mobileResendView) {
        injectMobileResendScreen(mobileResendView);
    }

    /**
     * Shares secureStorageProvider with the SettingsStore helper.
     */
    @Override
    public SecureStorageInterface getSecureStorageInterface() {
        return secureStorageProvider.get();
    }

    /**
     * Stores only the two modules that helpers still need after construction, then runs
     * initialize, so the provider fields are set before Builder.build returns the instance.
     */
    private RegistrationComponent(final NetworkModule networkModuleParam, final AppInfraModule appDependenciesParam, final RegistrationConfigModule componentModuleParam, final RegistrationModule registrationModuleParam) {
        this.appDependencies = appDependenciesParam;
        this.registrationModule = registrationModuleParam;
        this.initialize(networkModuleParam, appDependenciesParam, componentModuleParam, registrationModuleParam);
    }

    /**
     * The only way to obtain a component, since the constructor is private.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter passes its module through yc.b_2.b before storing it and returns this, so calls
     * chain in any order, and a repeated call replaces the earlier module. There is no setter for
     * the config module, so build always supplies one itself.
     */
    public static final class Builder {
        private NetworkModule networkModuleField;

        private AppInfraModule appModuleField;

        private RegistrationConfigModule componentModuleField;

        private RegistrationModule registrationModuleField;

        private Builder() {
            // No-op
        }

        public Builder appModule(final AppInfraModule appModule) {
            this.appModuleField = yc.b_2.b(appModule);
            return this;
        }

        /**
         * The network, app-infra and registration modules are each handed with their class to
         * yc.b_2.a. The config module, which no setter can set, is created here on the first build
         * and kept in the builder, so a second build from the same builder reuses that same
         * RegistrationConfigModule.
         */
        public RegistrationInjector build() {
            yc.b_2.a(this.networkModuleField, NetworkModule.class);
            yc.b_2.a(this.appModuleField, AppInfraModule.class);
            if (this.componentModuleField == null) {
                this.componentModuleField = new RegistrationConfigModule();
            }
            yc.b_2.a(this.registrationModuleField, RegistrationModule.class);
            // Each call returns a new component with its own provider fields, even when built
            // twice from one builder.
            return new RegistrationComponent(this.networkModuleField, this.appModuleField, this.componentModuleField, this.registrationModuleField);
        }

        public Builder networkModule(final NetworkModule networkModule) {
            this.networkModuleField = yc.b_2.b(networkModule);
            return this;
        }

        public Builder registrationModule(final RegistrationModule registrationModule) {
            this.registrationModuleField = yc.b_2.b(registrationModule);
            return this;
        }
    }
}
