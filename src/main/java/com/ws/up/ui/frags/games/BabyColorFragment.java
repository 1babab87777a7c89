/*
 * A color-naming quiz for small children. Each round shows a random picture, plays the spoken name
 * of its color in the chosen language, and waits for a tap on one of eight color buttons.
 * nextQuestion() picks the picture and stores the correct button index in currentIndex.
 * checkAnswer(index) plays right or wrong feedback, and on a correct answer it posts a UiPoster
 * after 1.5 seconds. onCreateView fixes langIndex, which selects a row in both sound tables, and
 * it gives each button a listener that carries that button's index.
 */
package com.ws.up.ui.frags.games;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.RandSlots;
import com.ws.utils.TaskPool;

public class BabyColorFragment extends Fragment 
{
	/**
	 * Order matters: position i here is the color that column i of colorNameResIds names, and
	 * answerIndices values point into this array.
	 */
	private static int colorButtonIds[] = 
	 {
		 R.id.red,
		 R.id.orange,
		 R.id.yellow,
		 R.id.green,

		 R.id.cyan,
		 R.id.blue,	
		 R.id.purple,
		 R.id.pink
	 };
	
	private static String langCodes[] = { "EN", "CHS" };
	
	/**
	 * Rows follow langCodes (0 = EN, 1 = CHS) and columns follow colorButtonIds, so
	 * [langIndex][currentIndex] is the name sound for the answer.
	 */
	private static int colorNameResIds[][] =
	{
		{
			R.raw.red_en,
			R.raw.orange_en,
			R.raw.yellow_en,		
			R.raw.green_en,
			R.raw.cyan_en,		
			R.raw.blue_en,		
			R.raw.purple_en,
			R.raw.pink_en		
		},
		{
			R.raw.red_chs,
			R.raw.orange_chs,
			R.raw.yellow_chs,		
			R.raw.green_chs,
			R.raw.cyan_chs,		
			R.raw.blue_chs,		
			R.raw.purple_chs,
			R.raw.pink_chs	
		}
	};
	
	/**
	 * For each language, column 0 is played for a correct answer and column 1 for a wrong one.
	 */
	private static int feedbackResIds[][] =
	{
		{
			R.raw.year_right_en,
			R.raw.aha_wong_en
		},
		{
			R.raw.right_chs,
			R.raw.wrong_chs			
		}
	};
	
	/**
	 * Parallel to answerIndices, so picture i's correct color is answerIndices[i]. For example,
	 * slot 5 shows red_apple and expects index 0.
	 */
	private static int imageResIds[] =
	{
		R.drawable.blue_sky_sea,
		R.drawable.cyan_stone,
		R.drawable.green_lotus,
		R.drawable.pink_doll,
		R.drawable.pink_ted_bear,
		
		R.drawable.red_apple,
		R.drawable.yellow_banana,
		R.drawable.blue_stone,
		R.drawable.green_bean,
		R.drawable.orange,
		
		R.drawable.pink_flower,
		R.drawable.purple_flower,
		R.drawable.red_rose,
		R.drawable.yellow_duck,
		R.drawable.cyan_clothes,
		
		R.drawable.green_grass,
		R.drawable.orange_cloud,
		R.drawable.pink_lotus,
		R.drawable.purple_windmill,
		R.drawable.red_sugar
	};
	
	// Index into colorButtonIds of the correct color for each picture
	private static int answerIndices[] =
	{
		5, 4, 3, 7, 7,		
		0, 2, 5, 3, 1,
		7, 6, 0, 2, 4,		
		3, 1, 7, 6, 0
	};
	
	static
	{
		// Fails class loading if the tables fall out of step, because onCreateView assumes exactly
		// 8 buttons and every picture needs an answer.
		if(colorButtonIds.length != 8 || imageResIds.length != answerIndices.length)
			throw new IllegalArgumentException(BabyColorFragment.class.getSimpleName() + " need fix!");
	}
	
	float progressStops[] = { 0f, 0.04f, 0.166667f, 0.33333f, 0.472222f, 0.66667f, 0.79f, 0.975f };
	private ImageView optionViews[] = new ImageView[8];
	private ImageView galleryImage;
	private Button nextButton;
	private RandSlots randomPicker;
	int currentIndex = 0;
	private int langIndex = 0;
	
	public BabyColorFragment()
	{
		// Sized to the picture count, because nextQuestion() uses each slot it returns to index
		// both imageResIds and answerIndices.
		randomPicker = new RandSlots(imageResIds.length);
	}
	
	final void nextQuestion()
	{
		int slot = randomPicker.nextSlot();		
		// The expected button index, which checkAnswer() compares against.
		currentIndex = answerIndices[slot];
		galleryImage.setImageResource(imageResIds[slot]);
		UiHelper.playSound(colorNameResIds[langIndex][currentIndex]);
		TaskPool.getQueue().post(new ColorFlashRunnable(this)); 
	}
	
	void checkAnswer(int index)
	{
		boolean match = index == currentIndex;
		// A wrong pick leaves currentIndex unchanged, so the same question stays open for another
		// try.
		int feedbackRes = feedbackResIds[langIndex][match ? 0 : 1];
		UiHelper.playSound(feedbackRes);	
		if(match)
			TaskPool.getQueue().postDelayed(new UiPoster(this), 1500L);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_baby_color, container, false);
		// Matches the LANG string resource case-insensitively. With no match, langIndex stays 0,
		// the EN row.
		for(int i = 0; i < langCodes.length; i++)
		{
			String code = langCodes[i];
			if(code.equalsIgnoreCase(UiHelper.getStringRes(R.string.LANG)))
			{
				langIndex = i;
				break;
			}
		}
		for(int i = 0; i < 8; i++)
		{
			optionViews[i] = (ImageView)view.findViewById(colorButtonIds[i]);
			// Each listener carries its button index i, which uses the same index space as
			// currentIndex.
			optionViews[i].setOnClickListener(new HeartClickListener(this, i));
		}
		galleryImage = (ImageView)view.findViewById(R.id.galary);
		nextButton = (Button)view.findViewById(R.id.next);
		nextButton.setOnClickListener(new RestartClickListener(this));
		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// onStart runs after onCreateView, so the views nextQuestion() uses are already bound.
		// Each start asks a new question.
		nextQuestion();
	}
}
