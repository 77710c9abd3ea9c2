package com.garveza.pos_n_go;

/**
 * The FileProvider declared in the manifest under the authority com.garveza.pos_n_go.provider;
 * HostUpdateApp gets the content URI of the downloaded app.apk from it.
 */
public class LocalFileProvider extends androidx.core.content.FileProvider {
}
