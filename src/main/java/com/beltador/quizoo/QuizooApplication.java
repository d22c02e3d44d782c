package com.beltador.quizoo;

import android.app.Application;

public class QuizooApplication extends Application
{
	// true while one of the app's screens is in front
	public boolean appRunning;
}
