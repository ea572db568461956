/*
 * Runs a key-rotation request off the UI thread. doInBackground passes params[0] and params[1] to
 * rotateKey, which reads credentials and the server name from AppPreferences. rotateKey posts them
 * over HTTPS through postForm, reads the whole reply, and parses it with XmlResponseHandler. On
 * SUCCESS the file size, version and modification values are kept in fields. onPostExecute then
 * hands them, the result string and params[1] to the RotateCallback. Failures come back as message
 * strings rather than exceptions.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import app.callbacks.RotateCallback;

public class KeyRotateTask extends AsyncTask<String,Void,Void> {

    public String option="0";
    Context context;
    RotateCallback callback;

    /**
     * Written by rotateKey on the background thread and read in onPostExecute; version, fileSize
     * and lastModified stay null unless the reply is SUCCESS.
     */
    private String version;
    private String result;
    private String fileSize;
    private String lastModified;
    private String param;

    public KeyRotateTask(Context context, RotateCallback callback, String opt) {
        super();
        this.context=context;
        this.option=opt;
        setCallback(callback);

    }


    /**
     * URL-encodes the five fields as UTF-8 form data, so each value must be non-null. Certificate
     * setup errors are turned into an IOException whose message is the
     * client_certificate_exception string, which rotateKey matches by text.
     */
    private InputStream postForm(String urlString, String userid, String pwd, String p,  String arg,
                                 String pvtKey) throws IOException
    {
        try
        {
            String postData = "uid=" + URLEncoder.encode(userid, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") +
                    "&p=" + URLEncoder.encode(p, "UTF-8") + "&angle=" + URLEncoder.encode(arg, "UTF-8") +
                    "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");

            URL url=new URL(urlString);
            HttpsURLConnection uc = (HttpsURLConnection)url.openConnection();
            try {
                uc.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            uc.setRequestMethod("POST");
            // Requests gzip; the response is wrapped in a GZIPInputStream only if the server
            // reports that encoding.
            uc.setRequestProperty("Accept-Encoding", "gzip");
            uc.setUseCaches( false );
            uc.setDoInput( true );
            uc.setDoOutput( true );
            // The body is written and closed before getInputStream, which sends the request and
            // waits for the reply.
            DataOutputStream wr = new DataOutputStream( uc.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();

            InputStream is=uc.getInputStream();
            String contentEncoding=uc.getContentEncoding();
            if(contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip"))
            {
                GZIPInputStream gis = new GZIPInputStream( is);
                return gis;
            }
            else
                return is;
        }
        catch (ClientProtocolException e)
        {
            throw new ClientProtocolException(e.getMessage());
        }
        catch (IOException e)
        {
            throw e;
        }
    }


    /**
     * Starts a plain thread that refetches the server address with the stored credentials and does
     * not wait for it, so the current rotation is not retried.
     */
    private void reloginAsync()
    {
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = AppPreferences.getPreferences();
                String userid=prefs.getString("username", "");
                String pwd=prefs.getString("password", "");
                AccountLoginHelper.fetchServerAddress(userid, pwd, context);
            }
        };
        Thread t=new Thread(runnable);
        t.start();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Needs at least two params; the second is also kept for the callback.
        this.param=params[1];
        this.result=rotateKey(params[0], params[1]);
        return null;
    }

    @Override
    protected void onPostExecute(Void result1) {
        super.onPostExecute(result1);
        // Normalises only version to an empty string; fileSize and lastModified can still reach
        // the callback as null.
        if(version==null) version="";
        if(callback!=null) {
            this.callback.onRotateFinished(this.result, lastModified, version, fileSize, param);

        }

    }

    String rotateKey(String p, String angle)
    {
        String result="";
        SharedPreferences prefs = AppPreferences.getPreferences();
        String uid = prefs.getString("username", "");
        String pwd = prefs.getString("password", "");
        String encryptedPvtkey = prefs.getString("encpassword", "");
        String servername=prefs.getString("servername","");
        // With no stored encrypted key an empty pvtkey is sent; otherwise the decrypted value is
        // sent.
        String pvtkey="";
        if(encryptedPvtkey==null || encryptedPvtkey.equals(""))
            pvtkey=encryptedPvtkey;
        else
            pvtkey=Utility.decryptPassword(context,encryptedPvtkey);

        String urlString="https://"+servername+"/sc/evs/rotate";
        InputStream is=null;
        ByteArrayOutputStream byteArrayOutputStream=null;
        try
        {
            is=postForm(urlString,uid,pwd,p,angle,pvtkey);
            // Reads the body in 1 KB chunks until read returns -1, then decodes all the bytes as
            // UTF-8.
            byte[] buf=new byte[1024];
            byteArrayOutputStream=new ByteArrayOutputStream();
            int bytesRead=-1;
            while(true)
            {
                bytesRead=is.read(buf);
                if(bytesRead<0) break;
                byteArrayOutputStream.write(buf, 0, bytesRead);
            }
            byte[] reqData=byteArrayOutputStream.toByteArray();
            String responseString=new String(reqData,"UTF-8");
            // A body that is empty or only whitespace is reported before any parsing.
            if(responseString.trim().equals("")) {
                result="Server not responding";
                return result;
            }
            XmlResponseHandler rh=new XmlResponseHandler(8,context);
            rh.parseString(responseString);
            result=rh.getResult();
            if(result.equals("SUCCESS"))
            {
                // Uses the first parsed item; an empty list throws IndexOutOfBoundsException,
                // which the generic catch turns into "Operation failed.Try again.".
                Hashtable<String,String> rotateinfo=rh.getItems().get(0);
                fileSize=rotateinfo.get("filesize");
                version=rotateinfo.get("ver");
                lastModified=rotateinfo.get("lmd");

            }
            else
            {
                // On an invalid server address the result is cleared to an empty string and a
                // background relogin starts; any other failure uses the handler's error message.
                if(result.indexOf("INVALID SERVER ADDRESS")!=-1) {
                    reloginAsync();
                    result="";
                }
                else
                    result=rh.getErrorMessage();
            }
        }
        catch (ClientProtocolException e)
        {
            // ClientProtocolException is a subclass of IOException, so this catch must stay before
            // the IOException one.
            result="Protocol not working(401 Unauthorised.) ";
        }
        catch (IOException e)
        {
            String certMessage=context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
            // Compares the message with the same resource string postForm uses; a certificate
            // failure keeps its text, and any other IOException becomes "No Internet Connection".
            result=certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
        }
        catch(Exception e)
        {
            result="Operation failed.Try again.";
        }
        finally
        {
            // If postForm failed, is is still null and the NullPointerException from close is
            // swallowed by the empty catch.
            try
            {
                is.close();
                byteArrayOutputStream.close();
            }
            catch(Exception e)
            {
            }
        }


        return result;
    }


    public void setCallback(RotateCallback callback)
    {
        this.callback=callback;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


}
