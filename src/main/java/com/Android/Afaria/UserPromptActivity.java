package com.Android.Afaria;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Android.Afaria.core.ClientProperties;

import java.util.ArrayList;

/**
 * Asks the user the questions of the seed data ("UserPrompts") and stores the answers, which the
 * next session and check-in send to the server.
 */
public class UserPromptActivity extends OrientationLockedActivity
{
	private ArrayList<UserPrompt> prompts;
	private final ArrayList<EditText> answers = new ArrayList<EditText>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		lockOrientation(intent.getIntExtra("UserPromptsOrientation", -1));
		prompts = intent.getParcelableArrayListExtra("UserPrompts");
		if (prompts == null)
			prompts = new ArrayList<UserPrompt>();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (UserPrompt prompt : prompts)
		{
			TextView label = new TextView(this);
			label.setText(prompt.display);
			layout.addView(label);
			EditText answer = new EditText(this);
			answer.setSingleLine(true);
			if (prompt.isMasked())
				answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			answer.setText(UserPrompt.getAnswer(prompt.variable));
			layout.addView(answer);
			answers.add(answer);
		}
		Button ok = new Button(this);
		ok.setText(R.string.ID_CAP_OK);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (storeAnswers())
				{
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		layout.addView(ok);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	/**
	 * Stores every answer under its variable, or marks the first that breaks its length limits.
	 */
	private boolean storeAnswers()
	{
		for (int i = 0; i < prompts.size(); i++)
		{
			if (!prompts.get(i).isValid(answers.get(i).getText().toString()))
			{
				answers.get(i).setError(prompts.get(i).display);
				answers.get(i).requestFocus();
				return false;
			}
		}
		int count = ClientProperties.getInt("userPromptCount", 0);
		for (int i = 0; i < prompts.size(); i++)
		{
			String variable = prompts.get(i).variable;
			int index = count;
			for (int j = 0; j < count; j++)
			{
				if (ClientProperties.getString(String.format("UserPrompt%s_Key", j), "").equals(variable))
				{
					index = j;
					break;
				}
			}
			if (index == count)
				count++;
			ClientProperties.setString(String.format("UserPrompt%s_Key", index), variable);
			ClientProperties.setEncryptedString(String.format("UserPrompt%s_Val", index), answers.get(i).getText().toString());
			ClientProperties.setBoolean(String.format("UserPrompt%s_Mod", index), true);
		}
		ClientProperties.setInt("userPromptCount", count);
		ClientProperties.setBoolean("NeedUserPrompts", true);
		ClientProperties.setString("userPrompts", "1");
		return true;
	}
}
