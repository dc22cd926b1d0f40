package com.Android.Afaria.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

/**
 * Installs the pending certificates one after another through the system's certificate install
 * screen. An installed certificate is recorded; one the user did not install stays pending with
 * one retry less.
 */
public class CertificateDialogActivity extends AfariaBaseActivity {

	private final ArrayList<String> pending = new ArrayList<String>();
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			pending.addAll(savedInstanceState.getStringArrayList("pending"));
			current = savedInstanceState.getInt("current", -1);
			return;
		}
		pending.addAll(CertificateManager.getInstance().getPendingCertificates());
		CertificateManager.getInstance().getPendingCertificates().clear();
		installNext();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("pending", pending);
		outState.putInt("current", current);
	}

	private void installNext() {
		current++;
		if (current >= pending.size()) {
			finish();
			return;
		}
		CertificateManager manager = CertificateManager.getInstance();
		Intent install = manager.createInstallIntent();
		if (install == null) {
			// No installer: everything left stays pending.
			for (; current < pending.size(); current++) {
				manager.savePending(pending.get(current));
			}
			finish();
			return;
		}
		String[] fields = pending.get(current).split("::");
		install.putExtra(CertificateManager.certType, Base64.decode(fields[1], Base64.DEFAULT));
		install.putExtra(CertificateManager.certNameKey, CertificateManager.installAppName);
		startActivityForResult(install, current);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == current && current < pending.size()) {
			String entry = pending.get(current);
			if (resultCode == Activity.RESULT_OK) {
				DebugLogger.logInfo("Certificate", "Certificate installed.");
				CertificateManager.getInstance().saveCertificate(Base64.decode(entry.split("::")[1], Base64.DEFAULT));
			} else {
				DebugLogger.logInfo("Certificate", "Certificate not installed; it stays pending.");
				CertificateManager.getInstance().savePending(entry);
			}
			installNext();
		}
	}
}
