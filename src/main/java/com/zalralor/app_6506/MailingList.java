/*
 * Sign-up screen whose submit button first checks the e-mail field's format. It then posts name,
 * e-mail and device id to the configured URL from a background thread. The result comes back
 * through handler: a toast either way, then closing the screen on success or re-enabling the
 * button on failure.
 */
package com.zalralor.app_6506;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ViewBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The mailing-list sign-up form, posted to the app's server.
 */
public class MailingList extends AbstractFragmentActivity {
	public static final String TAG_MAILING_LIST = MailingList.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailing_list);
		configActionBar(getString(R.string.mailing_list));
		ViewBuilder.windowBackground(findViewById(R.id.mailing_list_form));

		ViewBuilder.button((android.widget.Button) findViewById(R.id.submit), getString(R.string.sign_up), new Runnable() {
			@Override
			public void run() {
				// The fields are read at the moment of the tap, so the text as currently edited is
				// what gets submitted.
				signUp(((EditText) findViewById(R.id.name)).getText().toString(),
						((EditText) findViewById(R.id.email)).getText().toString());
			}
		});
	}

	private void signUp(final String name, final String email) {
		// Only the e-mail is checked and the name may be empty. An invalid address marks the field
		// with an error and sends nothing.
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			((EditText) findViewById(R.id.email)).setError(getString(R.string.invalid_email));
			return;
		}
		// Disabled while the request runs so repeated taps cannot post twice; it is re-enabled
		// only after a failure.
		findViewById(R.id.submit).setEnabled(false);
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("name", name));
				params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("device_id", confMan.getDeviceId()));
				// Success means only that postRequest returned something other than null; nothing
				// in the reply is inspected here.
				final boolean sent = HttpClient.getInstance(context).postRequest(confMan.getMailingListUrl(), params) != null;
				// The toast, finish and button changes are posted through handler instead of being
				// done from this worker thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, sent ? R.string.mailing_list_thanks : R.string.mailing_list_failed,
								Toast.LENGTH_LONG).show();
						if (sent) {
							finish();
						} else {
							findViewById(R.id.submit).setEnabled(true);
						}
					}
				});
			}
		}, StringHelper.build(TAG_MAILING_LIST, "->signUp()")).start();
	}
}
