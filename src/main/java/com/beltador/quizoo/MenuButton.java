/*
 * Styled menu button: every constructor runs init, which applies the same text size, font,
 * background, colours, padding and a centred layout of two to three lines. Each finished touch
 * plays the click sound before normal button handling. resetBackground switches to the question
 * look, and setCategory shows a category's name.
 */
package com.beltador.quizoo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;

import com.beltador.utils.FontUtil;
import com.beltador.utils.ScreenUtils;

public class MenuButton extends Button{
	private Category category;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP plays the sound, so one tap gives one click, even if the finger leaves
		// the button.
		if(event.getAction() == MotionEvent.ACTION_UP){
			Prefs.playPop(getContext());
		}
		return super.onTouchEvent(event);
	}
	
	public MenuButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    public MenuButton(Context context)
    {
        super(context);
        init();
    }
    public MenuButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }           
    
    /**
     * The text size uses unit 0, which is raw pixels, because getDimension already returns pixels.
     */
    private void init()
    {
        // Set the font on ourselves
    	setTextSize(0, getResources().getDimension(R.dimen.text_size_button));
        FontUtil.setFontNormal(this);
        setBackgroundResource(R.drawable.btn_background);
        setTextColor(getResources().getColor(R.color.color_button_text));
        int padding=ScreenUtils.dp2Px(getContext(), 5); //pad the text a bit.
        // Half of the 5 dp padding goes on each side with integer division: 10 px gives 5 px per
        // side, and 7 px would give 3.
        setPadding(padding/2, padding/2, padding/2, padding/2);
        setMinLines(2);
        setMaxLines(3);
        setGravity(Gravity.CENTER);
    }
    

	public void resetBackground()
	{
		setBackgroundResource(R.drawable.btn_background_question);
		setTextColor(getResources().getColor(R.color.color_button_text_question));
	}
	
	public void setCategory(Category category)
	{
		this.category=category;
		setText(category.name);
	}
}
