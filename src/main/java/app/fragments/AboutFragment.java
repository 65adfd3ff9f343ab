/*
 * Fills the about screen. It inflates the layout and writes three text views: the application
 * title with the installed version name, the raw legal text, and an address block rendered from
 * HTML. The filled view is returned from onCreateView.
 */
package app.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.NetworkChecker;

import scryptoTRACE.codepub.R;

public class AboutFragment extends BaseFragment {
	public static final String TAG = AboutFragment.class.getSimpleName();

	public AboutFragment() {

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSettings();

		rootView = inflater.inflate(R.layout.about_dialog, container, false);

		PackageManager manager = getActivity().getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return rootView;
		}
		if (info != null) {
			TextView app_text = (TextView) rootView.findViewById(R.id.app_text);
			app_text.setText(settings.getAboutApplicationTitle() + " v" + info.versionName);
		}

		TextView license_text = (TextView) rootView.findViewById(R.id.legal_text);
		license_text.setText(NetworkChecker.readRawResource(getResources(), R.raw.legal));

		TextView address_info_text = (TextView) rootView.findViewById(R.id.about_info_text);
		String htmlText = settings.getAboutAddress(getActivity());
		// Html.fromHtml turns the markup from settings into styled text, so links in the address
		// render as links; they are then coloured white.
		CharSequence sequence = Html.fromHtml(htmlText);
		address_info_text.setText(sequence);
		address_info_text.setLinkTextColor(Color.WHITE);
		return rootView;
	}
}
