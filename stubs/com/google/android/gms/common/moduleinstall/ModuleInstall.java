// Stand-in for Play services' ModuleInstall.getClient(Context): Robolectric has no Play services to
// answer. Shadows the real class, so stubs.jar must come before play-services-base on the class path.
// The client reports a module available when the API is served on this machine (the ML Kit
// subject segmentation stand-in); the other ModuleInstallClient members are not used by the app.
package com.google.android.gms.common.moduleinstall;

import android.content.Context;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;

public final class ModuleInstall {
    private ModuleInstall() {}

    public static ModuleInstallClient getClient(Context context) {
        return new Client();
    }

    private static final class Client implements ModuleInstallClient {
        private static boolean served(OptionalModuleApi... apis) {
            for (OptionalModuleApi api : apis) if (!(api instanceof SubjectSegmenter)) return false;
            return true;
        }

        @Override
        public Task<ModuleAvailabilityResponse> areModulesAvailable(OptionalModuleApi... apis) {
            return Tasks.forResult(served(apis)
                ? new ModuleAvailabilityResponse(true, ModuleAvailabilityResponse.AvailabilityStatus.STATUS_ALREADY_AVAILABLE)
                : new ModuleAvailabilityResponse(false, ModuleAvailabilityResponse.AvailabilityStatus.STATUS_UNKNOWN_MODULE));
        }

        @Override
        public Task<ModuleInstallResponse> installModules(ModuleInstallRequest request) {
            if (!served(request.getApis().toArray(new OptionalModuleApi[0]))) {
                return Tasks.forException(new IllegalArgumentException("Module not served by the stand-in"));
            }
            return Tasks.forResult(new ModuleInstallResponse(0, true));
        }

        @Override public Task<Void> deferredInstall(OptionalModuleApi... apis) { throw new UnsupportedOperationException(); }
        @Override public Task<ModuleInstallIntentResponse> getInstallModulesIntent(OptionalModuleApi... apis) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> releaseModules(OptionalModuleApi... apis) { throw new UnsupportedOperationException(); }
        @Override public Task<Boolean> unregisterListener(InstallStatusListener listener) { throw new UnsupportedOperationException(); }
        @Override public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { throw new UnsupportedOperationException(); }
    }
}
