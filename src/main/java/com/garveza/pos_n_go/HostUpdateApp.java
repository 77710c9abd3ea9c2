/*
 * Downloads a replacement APK over HTTPS and hands it to the system package installer. The task
 * shows a progress dialog that cannot be dismissed, runs download() on the background thread, and
 * dismisses the dialog when it finishes. download() first builds an SSLContext whose key managers
 * come from a PKCS12 key store stored as a raw resource, then streams the response into the app's
 * private files directory and starts an ACTION_VIEW intent on the saved file. Every outcome ends
 * with result 0, so failures show up only in the activity's syslog and, for I/O errors, the ACRA
 * error reporter.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.acra.ACRA;

public class HostUpdateApp extends AsyncTask<String,String,Integer>
{
	private MainActivity      	pos;
	private ProgressDialog    	dialog;
	private String			  	  downloadUrl;
	
	// Initializer.
	public HostUpdateApp(MainActivity activity)
	{
		pos = activity;
		dialog = new ProgressDialog(pos,R.style.AlertDialogStyle);
		
		// The download location is fixed here; the strings passed to execute() are never read.
		downloadUrl = "https://updates.example/download/app_mobile.apk";
	}
	
	// Show initialization dialog.
	@Override
	protected void onPreExecute() 
	{
		dialog.setMessage(pos.getString(R.string.update_progress)); 
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}

	// Show update dialog message.
	@Override
	protected void onProgressUpdate(String... values) 
	{
		// Each progress message is written to the log and also replaces the dialog text.
		pos.syslog(values[0]);
		dialog.setMessage(values[0]);
	}

	// Cleanup.
	@Override
	protected void onPostExecute(Integer result) 
	{
		if (dialog.isShowing()) 
		{
			// Any exception from dismiss is swallowed so cleanup never throws.
			try{ dialog.dismiss(); } catch(Exception e) {} 
		}
	}

	// Download App.
	@Override
	protected Integer doInBackground(String... params) 
	{	
		// download() returns the text of the failing SSL setup step, or null; that value is
		// dropped here and the result is always 0.
		download();
		return 0;
	}
	
	protected String download()
	{
	  	InputStream          is;
	  	SSLContext           ctx; 
	  	SSLSocketFactory     scf; 
	  	HttpsURLConnection   urlConnection;
	  	FileOutputStream     fos;
	  	byte[]               buf;
	  	int                  len;
	  	Intent               intent;
	    Uri                  uri;
	      
		try 
		{  
			char[] password = "KEYSTORE_PASSWORD".toCharArray(); 
			
        	KeyStore sks = KeyStore.getInstance("pkcs12");
        	if ( sks == null )
        	{
        		pos.syslog("Failed to create SSL key");
        		return "Failed to create SSL key";
        	}
        	// The key store opens with the same password that later unlocks its keys in
        	// keyManagerFactory.init.
        	sks.load(pos.getResources().openRawResource(R.raw.posngo_2065), password);
        
        	// Create a KeyManager Factory.
        	KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        	if ( keyManagerFactory == null )
        	{
        		pos.syslog("Failed to create SSL key manager");
        		return "Failed to create SSL key manager";
        	}
        	keyManagerFactory.init(sks,password);
        	
        	// Create an SSLContext using the default trust managers.
        	ctx = SSLContext.getInstance("TLS");
        	if ( ctx == null )
        	{
        		pos.syslog("Failed to create SSL context");
        		return "Failed to create SSL context";
        	}
        	// The key managers present the key store's client certificate during the TLS
        	// handshake.
        	ctx.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
         
      		// Setup the HTTPS socket factory.
      		scf = ctx.getSocketFactory();
			if ( scf == null )
			{
				pos.syslog("Failed to create SSL factory");
				return "Failed to create SSL factory";
			}
		} 
		catch(Exception e) 
      	{   
			pos.syslog("Failed to install SSL trust manager");
			return "Failed to install SSL trust manager";
		}
	    
		try
		{
			URL url = new URL(downloadUrl);
			urlConnection = (HttpsURLConnection)url.openConnection();
			// The client-certificate factory applies only to this connection, not as the
			// process-wide default.
			urlConnection.setSSLSocketFactory(scf);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);
			urlConnection.connect();
			is = urlConnection.getInputStream();
		    
			if ( Build.VERSION.SDK_INT >= 24 )
			{
			    fos = pos.openFileOutput("app.apk", Context.MODE_PRIVATE);
			    buf = new byte[1024];
			    // Copies 1 KiB at a time until read returns -1; both streams are closed before the
			    // installer starts so the file is complete on disk.
			    while ( (len = is.read(buf)) != -1 ) 
			    {
			        fos.write(buf, 0, len);
			    }
			    fos.close();
			    is.close();
			    
				// The path built from getFilesDir() matches the file that openFileOutput wrote as
				// "app.apk".
				uri = LocalFileProvider.getUriForFile(pos,"com.garveza.pos_n_go.provider",new File(pos.getFilesDir() + "/app.apk"));
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,"application/vnd.android.package-archive");
				// Without this grant the installer could not read the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				pos.startActivity(intent);
			}
			else
			{
			    fos = pos.openFileOutput("app.apk", Context.MODE_WORLD_READABLE);
			    buf = new byte[1024];
			    while ( (len = is.read(buf)) != -1 ) 
			    {
			        fos.write(buf, 0, len);
			    }
			    fos.close();
			    is.close();
			    
			    intent = new Intent(Intent.ACTION_VIEW);
			    // Older releases hand the installer a plain file URI to the same file.
			    intent.setDataAndType(Uri.fromFile(new File(pos.getFilesDir() + "/app.apk")),"application/vnd.android.package-archive");
				pos.startActivity(intent);
			}
			
		} catch (IOException e) 
		{ 
			// Only IOException is caught here; the error goes to ACRA and the log, and the method
			// still returns null.
			ACRA.getErrorReporter().handleException(e);
			pos.syslog("Failed to update application: " + e);
		}
			    
		return null;
	}
}
