/*
 * Inflates a vote entry form with four text fields and an add button, and keeps references to
 * them. It also creates an empty list for the vote texts.
 */
package com.dordevio.bbm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dordevio.bbm.R;

import java.util.ArrayList;

public class VoteTextView extends LinearLayout {

	private Button btAddVote;
	
	private EditText etVote1;
	private EditText etVote2;
	private EditText etVote3;
	private EditText etVote4;
	
	private ArrayList<String> voteTexts;
	
	public VoteTextView(Context context) {
		this(context, null);
	}

	public VoteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.vote_text_view, this);
		// A capacity of 4 matches the four input fields. The list itself starts empty.
		voteTexts=new ArrayList<String>(4);
		etVote1=(EditText)findViewById(R.id.et_vote1);
		etVote2=(EditText)findViewById(R.id.et_vote2);
		etVote3=(EditText)findViewById(R.id.et_vote3);
		etVote4=(EditText)findViewById(R.id.et_vote4);
		btAddVote=(Button)findViewById(R.id.bt_add_vote_view);
	}
	
	
}
