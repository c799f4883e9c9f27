/*
 * Wires three views of one layout together. The radio group turns OK on and off. OK maps the
 * checked button to a reason code, builds an explicit intent for InteractiveFeaturesService with
 * the photo URI as its data, and finishes. The second button finishes without sending anything.
 */
package de.zalvovo.app.miratec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import de.zalvovo.app.errorreporter.ReportingActivity;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.service.InteractiveFeaturesService;

/**
 * Asks why the photo in the intent data is reported, with an optional comment, and hands the
 * report to InteractiveFeaturesService. OK is enabled once a reason is picked.
 */
public class ReportPhotoActivity extends ReportingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_photo_layout);
		setTitle(R.string.report_photo_dialog_title);

		final RadioGroup reasons = (RadioGroup) findViewById(R.id.ReportReasonGroup);
		final EditText comment = (EditText) findViewById(R.id.ReportText);
		final Button okButton = (Button) findViewById(android.R.id.button1);
		// OK starts disabled because no reason is checked yet.
		okButton.setEnabled(false);
		reasons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is -1 when the group's check is cleared, which disables OK again.
				okButton.setEnabled(checkedId != -1);
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int reason;
				switch (reasons.getCheckedRadioButtonId()) {
				case R.id.ReportReasonWrongMeal:
					reason = InteractiveFeaturesService.PHOTO_REPORT_REASON_WRONG_MEAL;
					break;
				case R.id.ReportReasonOffensive:
					reason = InteractiveFeaturesService.PHOTO_REPORT_REASON_OFFENSIVE;
					break;
				// Any other checked button maps to the "other" reason.
				default:
					reason = InteractiveFeaturesService.PHOTO_REPORT_REASON_OTHER;
					break;
				}
				String text = comment.getText().toString();
				Intent report = new Intent(InteractiveFeaturesService.ACTION_REPORT_PHOTO, getIntent().getData(),
						ReportPhotoActivity.this, InteractiveFeaturesService.class);
				report.putExtra(InteractiveFeaturesService.EXTRA_REPORT_PHOTO_REASON, reason);
				// An empty comment is sent as a null extra instead of an empty text.
				report.putExtra(InteractiveFeaturesService.EXTRA_REPORT_PHOTO_COMMENT, TextUtils.isEmpty(text) ? null : text);
				startService(report);
				// The activity closes right after starting the service and does not wait for a
				// result.
				finish();
			}
		});
		findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
