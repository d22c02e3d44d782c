/*
 * Fills the form from the static question when one is set. A spinner offers the categories from
 * Prefs.CATEGORIES, preselected to the question's category. On save it requires the text and all
 * four answers to be non-empty, then sends a GET with every value URL-encoded, using id 0 for a
 * new question. The spinner position is mapped back to a category through the same list, so
 * Prefs.CATEGORIES must not change between showCategories and save. The reply body is not read;
 * any response closes the screen.
 */
package com.beltador.quizoo.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.SimpleGetRequest;
import com.beltador.quizoo.Category;
import com.beltador.quizoo.Prefs;
import com.beltador.quizoo.Question;
import com.beltador.quizoo.R;
import com.beltador.quizoo.RequestManager;
import com.beltador.utils.DialogUtils;
import com.beltador.utils.FontUtil;
import com.beltador.utils.StringUtil;

import java.util.ArrayList;

/**
 * Edits the question in the static field question, or creates a new one when it is null. The first
 * answer is the right one.
 */
public class ActivityUpdateQuestion extends DYActionBarActivity {
	/**
	 * The caller sets this before starting the screen, and null means a new question. As a static
	 * field it keeps its value after the screen closes, until it is reassigned.
	 */
	public static Question question;

	private EditText editText;
	private EditText[] editAnswers;
	private Spinner spinnerCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_question);
		setActionBarTitle(question != null ? "Frage bearbeiten" : "Neue Frage");

		editText = (EditText) findViewById(R.id.editQuestion);
		editAnswers = new EditText[] { (EditText) findViewById(R.id.editAnswer1), (EditText) findViewById(R.id.editAnswer2),
				(EditText) findViewById(R.id.editAnswer3), (EditText) findViewById(R.id.editAnswer4) };
		spinnerCategory = (Spinner) findViewById(R.id.spinnerCategory);

		FontUtil.setFontNormal(editText);
		for (EditText e : editAnswers) FontUtil.setFontNormal(e);
		FontUtil.setFontNormal(findViewById(R.id.btnSave));

		if (question != null) {
			editText.setText(question.text);
			for (int i = 0; i < editAnswers.length; i++) {
				// Field i receives answers[i], so the first field, which holds the right answer,
				// gets answers[0]. When editing, the question must have at least four answers.
				editAnswers[i].setText(question.answers[i]);
			}
		}

		showCategories();

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	// the categories the lobby loaded
	private void showCategories() {
		ArrayList<String> names = new ArrayList<String>();
		// Index 0 is the default when there is no question or no category with a matching id. For
		// example, category id 7 at list index 2 selects 2.
		int selected = 0;
		for (int i = 0; i < Prefs.CATEGORIES.size(); i++) {
			Category c = Prefs.CATEGORIES.get(i);
			names.add(c.name);
			if (question != null && c.id == question.category) selected = i;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCategory.setAdapter(adapter);
		spinnerCategory.setSelection(selected);
	}

	private void save() {
		String text = editText.getText().toString().trim();
		String[] answers = new String[editAnswers.length];
		// A single blank field, text or answer, stops the save; the fields are trimmed, so
		// whitespace alone counts as empty.
		boolean empty = text.length() == 0;
		for (int i = 0; i < editAnswers.length; i++) {
			answers[i] = editAnswers[i].getText().toString().trim();
			if (answers[i].length() == 0) empty = true;
		}
		if (empty) {
			DialogUtils.showDialog(this, "Bitte f\u00fclle alle Felder aus.");
			return;
		}

		// Example: a new question in the category with id 3 starts as "?id=0&category=3&text=…".
		String url = Prefs.URL_UPDATE_QUESTION + "?id=" + (question != null ? question.id : 0) + "&category=" + Prefs.CATEGORIES.get(spinnerCategory.getSelectedItemPosition()).id
				+ "&text=" + StringUtil.urlEncode(text);
		for (int i = 0; i < answers.length; i++) {
			// Answers are numbered from 1 in the URL, so answers[0], the right one, is sent as
			// answer1.
			url += "&answer" + (i + 1) + "=" + StringUtil.urlEncode(answers[i]);
		}

		// SimpleGetRequest reports no errors, so the dialog can be cancelled
		DialogUtils.showLoadingDialog(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		}, "Speichere...");
		SimpleGetRequest request = new SimpleGetRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Only the success listener exists, so this is the only place the dialog is
				// removed automatically.
				DialogUtils.removeLoadingDialog();
				Toast.makeText(ActivityUpdateQuestion.this, "Frage gespeichert.", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		RequestManager.getInstance(this).makeRequest(request);
	}
}
