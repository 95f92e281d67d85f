/*
 * Receives either a ready call intent or an error message.
 */
package com.mibevo.vidyocore.interfaces;

import android.content.Intent;

public interface OKHTTPResponse {
    void onResponse(Intent intent);

    void onFailure(String error);
}
