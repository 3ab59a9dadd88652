/*
 * Runs one SoapAction, supplied by a subclass through getRequest, as an AsyncTask using ksoap2
 * over HTTP with a SOAP 1.2 envelope. onPreExecute may show a progress dialog. doInBackground
 * performs the call and wraps the SoapObject or the failure in a SoapActionResponse, and
 * onPostExecute closes the dialog and hands the result to onResponseResult. A delayed handler
 * message cancels the task after 30 seconds, in which case onCancelled closes the dialog and shows
 * a timeout alert.
 */
package unique.packagename.http;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import unique.packagename.R;

/**
 * An abstract implementation of {@link AsyncTask} for {@link SoapObject} which will be corresponding to
 * the particular one {@link SoapAction}.
 *
 *
 */
public abstract class SoapRequestAsyncTask extends AsyncTask<Void, Void, SoapActionResponse> {
	
	protected Context mContext;
	/**
	 * Also controls dismissal: progressDialog is only created when this is true, so every dismiss
	 * call checks it first.
	 */
	private boolean mHasShowProgressDialog;
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int MSG_STOP = 0;

	private ProgressDialog progressDialog;
	
	public SoapRequestAsyncTask(Context context, boolean hasShowProgressDialog) {
		mContext = context;
		mHasShowProgressDialog = hasShowProgressDialog;
	}

	@Override
    protected void onPreExecute() {
		if(mHasShowProgressDialog) {
			progressDialog = ProgressDialog.show(mContext, null, mContext.getResources().getText(R.string.callback_message_connecting));
		}
	}
	
	/**
	 * Returns the {@link SoapAction} which holds the request logic
	 * @return {@link SoapAction}
	 */
    public abstract SoapAction getRequest();
    
	@Override
	protected SoapActionResponse doInBackground(Void... params) {

		// Arms the 30000 ms watchdog. If it fires before the task has been cancelled, the handler
		// cancels it with interruption, and the task then ends through onCancelled.
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);
		
		SoapAction httpQuery = getRequest();
        try {
        	SoapActionResponse response;
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            // Makes ksoap2 lay out the envelope the way .NET web services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(httpQuery.getRequest());
            HttpTransportSE transport = new HttpTransportSE(httpQuery.getUrl());
            transport.call(httpQuery.getAction(), envelope);
            // The raw SoapObject is passed on unparsed inside the response;
            // SoapAction.parseResponse is not invoked by this class.
            SoapObject result = (SoapObject)envelope.getResponse();
            response = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_OK, result, null);
            
            return response;
        } catch (IOException e) {
			Log.w("IOStream problem with connection to remote server", e);
			SoapActionResponse response = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, e);
			return response;
        }catch (XmlPullParserException e) {
			Log.w("XmlPullParserException problem with connection to remote server", e);
			SoapActionResponse response = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, e);
			return response;
        }
	}

	 @Override
     protected void onPostExecute(SoapActionResponse result) {
		if (mHasShowProgressDialog) {
			progressDialog.dismiss();
		}
		
    	onResponseResult(result);
    }
	 
	/**
	 * Gets the result returned as a {@link SoapActionResponse}	
	 * @param response the instance of {@link SoapActionResponse} which contains response code and the recently retrieved result
	 */
	public abstract void onResponseResult(SoapActionResponse response);
	
    /**
     * Once the task is cancelled, by the watchdog or otherwise, this runs on the UI thread in
     * place of onPostExecute. onResponseResult is therefore not called, and the user sees the
     * server error alert instead.
     */
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	  if (mHasShowProgressDialog) {
    		  progressDialog.dismiss();
    	  }

		  connectionTimeoutAlert();
    }
    
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP:
				if(!SoapRequestAsyncTask.this.isCancelled()){
					SoapRequestAsyncTask.this.cancel(true);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Built from mContext on the UI thread; the OK button has no listener, so it only closes the
	 * alert.
	 */
	private void connectionTimeoutAlert() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.regstate_error_title);
		dialog.setMessage(R.string.regstate_server_error);
		dialog.setPositiveButton(R.string.callback_message_ok, null);
		dialog.show();
	}
}
