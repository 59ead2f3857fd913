/*
 * Lists, adds and removes excluded numbers of one type through an ExclusionsDBAdapter that is
 * opened in onCreate and closed in onDestroy. Each change is written to the table, and then
 * Refresh rebuilds the whole list from the table in the order the numbers were added.
 */
package gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.selvotia.usagemonitor.R;

import java.util.ArrayList;
import java.util.List;

import database.ExclusionsDBAdapter;

/**
 * The numbers excluded for one type ("type" extra: 1 calls, 2 SMS). A typed number is added;
 * tapping a row asks before removing it. "*#" is the wildcard.
 */
public class NumberExclusion extends Activity {
	private ExclusionsDBAdapter db;
	private int type;
	private ListView lv;
	private EditText txtNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.number_exclusion);
		setTitle(R.string.excl_numbers);
		// A missing extra falls back to type 1, calls.
		type = getIntent().getIntExtra("type", 1);
		db = new ExclusionsDBAdapter(this).open();

		txtNumber = (EditText) findViewById(R.id.txtexclnumber);
		lv = (ListView) findViewById(R.id.listexclnumbers);
		((Button) findViewById(R.id.btnaddnumber)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tel = txtNumber.getText().toString().trim();
				// Blank input is ignored. Duplicates are not checked, so adding the same number
				// twice stores two rows.
				if (tel.length() > 0) {
					db.insertNumber(tel, type);
					txtNumber.setText("");
					Refresh();
				}
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String tel = (String) parent.getItemAtPosition(position);
				new AlertDialog.Builder(NumberExclusion.this).setTitle(tel).setMessage(R.string.remove_number)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Deletes every row with this number and type, so duplicate
								// entries are removed together.
								db.deleteNumber(tel, type);
								Refresh();
							}
						}).setNegativeButton(R.string.no, null).show();
			}
		});
		Refresh();
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	private void Refresh() {
		List<String> numbers = new ArrayList<String>();
		Cursor c = db.getNumbers(type);
		while (c.moveToNext()) numbers.add(c.getString(c.getColumnIndex(ExclusionsDBAdapter.KEY_NUMBER)));
		c.close();
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.settings_row, numbers));
	}
}
