/*
 * Hosts the game view and keeps GameView.highscore across runs: Init loads it from private
 * preferences, save writes it back on pause and on back press, and the instance-state bundle
 * carries it as text when the activity is recreated.
 */
package com.mitadex.bubbleshot.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

public class BubbleShot extends Activity {
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new GameView(this));
        // A missing stored value leaves highscore at 0.
        Init();
    }
@Override
    public void onBackPressed(){
        super.onBackPressed();
          save();
          System.exit(0);
      }
@Override
    protected void onPause(){
        super.onPause();
          // Home, or any other way out, may be followed by the end of the process.
          save();
      }
public void save() 
{   
 SharedPreferences sp = getSharedPreferences("XR", MODE_PRIVATE);
 SharedPreferences.Editor editor = sp.edit();
 // The score is stored under the key "fontSize", which Init reads back.
 editor.putInt("fontSize", GameView.highscore);
 // commit writes before returning, so the score is stored before onBackPressed ends the process.
 editor.commit(); 
}
public void Init() 
{   
 SharedPreferences sp = getSharedPreferences("XR", MODE_PRIVATE);
 GameView.highscore = sp.getInt("fontSize", 0);
}

@Override
protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	String hiscore = String.valueOf(GameView.highscore);
	outState.putString("HiScore", hiscore);
}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String hiscore = savedInstanceState.getString("HiScore");
		// parseInt reverses the String.valueOf conversion in onSaveInstanceState.
		GameView.highscore = Integer.parseInt(hiscore);
	}
	}
