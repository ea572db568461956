/*
 * Requests a streaming token for one file off the UI thread. doInBackground takes the file URL, a
 * remote path and an mp4 flag, and derives the file name from the URL. fetchStreamToken posts the
 * stored credentials and that URL to the getStreamToken endpoint and parses the XML reply.
 * onPreExecute reports the start to the callback. onPostExecute reports the finish and then passes
 * the status string, token, name, flag and mode on. Errors become message strings.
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class StreamTokenTask2 extends AsyncTask<String,Void,String> {


    Context context;
    private String url;
    private String fileName;
    private String token;
    private String result;
    private String remotePath;
    private String mp4Flag;
    StreamTokenCallback callback;
    public String mode="0";
    public StreamTokenTask2(Context c,StreamTokenCallback callback,String mode)
    {
        this.callback=callback;
        this.context=c;
        this.mode=mode;
    }

    /**
     * Adds pvtkey only when it is non-empty, and adds mp4_stream=yes only when mp4Flag equals "y"
     * in any case. mp4Flag must already be set by doInBackground.
     */
    private InputStream postForm(String urlStr, String uname,String pwd,String pvtKey,String p) throws IOException
    {
        try
        {
            String postData = "uid=" + URLEncoder.encode(uname, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") +
                    "&p=" +URLEncoder.encode(p, "UTF-8");
            if(!pvtKey.equals(""))
                postData = postData + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");

            if(mp4Flag.equalsIgnoreCase("y"))
                postData = postData + "&mp4_stream=" + URLEncoder.encode("yes", "UTF-8");

            URL url=new URL(urlStr);
            HttpsURLConnection uc = (HttpsURLConnection)url.openConnection();
            try {
                uc.setSSLSocketFactory(Utility.createPingSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            uc.setRequestMethod("POST");
            uc.setRequestProperty("Accept-Encoding", "gzip");
            uc.setUseCaches( false );
            uc.setDoInput( true );
            uc.setDoOutput( true );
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
            // Every IOException, including the certificate one thrown above, is rethrown with the
            // message "No Internet Connection".
            throw new IOException("No Internet Connection");
        }

    }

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
    protected String doInBackground(String... params) {
        // Needs three params: the file URL, the remote path and the mp4 flag.
        this.url=params[0];
        this.remotePath=params[1];
        this.mp4Flag=params[2];
        fileName=url.substring(url.lastIndexOf("/")+1);
        result=fetchStreamToken();
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Any exception thrown by the callback methods is swallowed here.
        try {
            if (callback != null) {
                callback.onTaskFinished();
                // The first argument is the status string ("SUCCESS" or an error text), and token
                // stays null unless the request succeeded.
                callback.onDownloadLinkReady(result, remotePath, token, fileName, mp4Flag,mode);
            }
        }catch (Exception e){

        }

    }

    String fetchStreamToken()
    {


        String retval=null;
        SharedPreferences prefs = AppPreferences.getPreferences();
        String userid=prefs.getString("username", "");
        String pwd=prefs.getString("password", "");
        String encryptedPvtKey=prefs.getString("encpassword", "");
        String servername=prefs.getString("servername", "");
        String pvtKey="";
        if(encryptedPvtKey==null || encryptedPvtKey.equalsIgnoreCase(""))
            pvtKey=encryptedPvtKey;
        else
            pvtKey=Utility.decryptPassword(context.getApplicationContext(),encryptedPvtKey);

        String surl="https://" + servername + "/sc/evs/getStreamToken";

        InputStream is=null;
        ByteArrayOutputStream outputStream=null;
        try
        {
            is=postForm(surl,userid,pwd,pvtKey,this.url);
            // Reads the reply in 8 KB chunks until read returns -1.
            byte[] buf=new byte[8192];
            outputStream=new ByteArrayOutputStream();
            int bytesRead=-1;
            while(true)
            {
                bytesRead=is.read(buf);
                if(bytesRead<0) break;
                outputStream.write(buf, 0, bytesRead);
            }

            byte[] reqData=outputStream.toByteArray();
            String responseString=new String(reqData,"UTF-8");
            if(responseString.trim().equals("")) {
                retval="Server not responding";
                return retval;
            }

            XmlResponseHandler rh=new XmlResponseHandler(8,context);
            rh.parseString(responseString);
            // On an invalid server address the server's result is kept as retval while a
            // background relogin starts.
            retval=rh.getResult();
            if(retval.equalsIgnoreCase("SUCCESS"))
            {
                ArrayList<Hashtable<String,String>> itmlst=rh.getItems();
                // Only the first item's token is kept; an empty list leaves token null without
                // throwing.
                for(int i=0;i<itmlst.size();i++) {
                    if(i==0)
                        this.token=itmlst.get(i).get("token");
                }
            }
            else if(retval.indexOf("INVALID SERVER ADDRESS")!=-1)
                reloginAsync();
        }
        catch(ClientProtocolException e)
        {
            // Must stay before the IOException catch because ClientProtocolException extends
            // IOException.
            retval="Protocol not working(401 Unauthorised.) ";
        }
        catch(IOException e)
        {
            retval="No Internet Connection";
        }
        catch(Exception e)
        {
            retval="Operation failed.Try again.";
        }
        finally
        {
            // When postForm failed, is is null and the resulting NullPointerException is ignored.
            try
            {
                is.close();
                outputStream.close();
            }
            catch(Exception e)
            {
            }
        }


        return retval;



    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Called on the UI thread before doInBackground with no null check, so a callback must be
        // supplied before execute.
        callback.onTaskStarted();

    }

}
