// Stand-in for the device's credential service (the Google sign-in provider), which is not rebuilt here.
// It installs itself as the framework's "credential" binder under Robolectric, holds the credentials a
// caller gives it, and answers a credential request with the first one, or "no credential" when it holds none.
package com.pelletix.app

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.ICancellationSignal
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

class CredentialServiceStandIn {
    val credentials = mutableListOf<Credential>()
    var lastRequest: GetCredentialRequest? = null

    fun install() = ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java,
        ReflectionHelpers.createDelegatingProxy(ICredentialManager::class.java, this))

    fun executeGetCredential(request: GetCredentialRequest, callback: IGetCredentialCallback, callingPackage: String): ICancellationSignal? {
        lastRequest = request
        val credential = credentials.firstOrNull()
        if (credential == null) callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential")
        else callback.onResponse(GetCredentialResponse(credential))
        return null
    }
}
