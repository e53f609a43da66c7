/*
 * Guards entry to the app with a PIN keypad. onCreate reads the stored PIN from the
 * "sharedpreferences" file, binds the keypad views, optionally shuffles which digit each key
 * shows, and sets the wallpaper background and the keypad size. Each digit handler appends the
 * digit its key currently displays to enteredPin and calls checkPin. On a match checkPin opens
 * MainActivity; once the entry is as long as the stored PIN without matching, it shakes the dots,
 * locks the keys and clears the entry after 500 ms. updateCircles mirrors the entered length on
 * four dot buttons.
 */
package com.ixlevik.expensemanager.activities.settings;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.ixlevik.expensemanager.R;
import com.ixlevik.expensemanager.activities.MainActivity;
import com.ixlevik.expensemanager.utils.DateFormats;
import com.ixlevik.expensemanager.utils.ExpenseUtils;

import java.util.ArrayList;

public class Activity_Login extends AppCompatActivity implements DateFormats {

	/**
	 * Container of the keypad; adjustLayoutSize resizes it on medium and lower densities.
	 */
	private LinearLayout pinLayout;
	private LinearLayout circleDotLayout;
	/**
	 * Digit text of each key. The handlers read these, so after shuffling, a key enters whatever
	 * digit it shows.
	 */
	private TextView keyLabelOne, keyLabelTwo, keyLabelThree, keyLabelFour,
			keyLabelFive, keyLabelSix, keyLabelSeven, keyLabelEight, keyLabelNine, keyLabelZero;

	/**
	 * Clickable containers of the keys; setKeysClickable toggles them to block input during the
	 * wrong-PIN delay.
	 */
	private RelativeLayout keyContainerOne,
			keyContainerTwo,
			keyContainerThree,
			keyContainerFour,
			keyContainerFive,
			keyContainerSix,
			keyContainerSeven,
			keyContainerEight,
			keyContainerNine,
			keyContainerZero;

	private ImageView forgotPasswordIcon;
	private TextView pinDisplay, statusText;

	private Button pinCircleOne, pinCircleTwo, pinCircleThree, pinCircleFour;
	/**
	 * storedPin comes from the "pin" preference. enteredPin grows by one digit per key press,
	 * loses its last digit on BACK and is cleared after a wrong attempt.
	 */
	private String storedPin = "", enteredPin = "";

	/**
	 * enable or disable number keys
	 *
	 * @param clickable - true to enable, false to disable
	 */
	private void setKeysClickable(boolean clickable) {

		keyContainerOne.setClickable(clickable);
		keyContainerTwo.setClickable(clickable);
		keyContainerThree.setClickable(clickable);
		keyContainerFour.setClickable(clickable);
		keyContainerFive.setClickable(clickable);
		keyContainerSix.setClickable(clickable);
		keyContainerSeven.setClickable(clickable);
		keyContainerEight.setClickable(clickable);
		keyContainerNine.setClickable(clickable);
		keyContainerZero.setClickable(clickable);
		keyContainerOne.setClickable(clickable);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	private void checkPin() {

		// The comparison runs on every key press, so a match opens the app as soon as the last
		// digit is typed, with no confirm key.
		if (enteredPin.equals(storedPin)) {

			setKeysClickable(true);

			pinDisplay.setVisibility(View.INVISIBLE);

			statusText.setVisibility(View.VISIBLE);
			statusText.setText(getString(R.string.loading));
			Intent i = new Intent(Activity_Login.this, MainActivity.class);
			// Forwards the WIDGET_ID extra this activity received, which is null when absent, to
			// MainActivity.
			i.putExtra("WIDGET_ID", getIntent().getStringExtra("WIDGET_ID"));
			startActivity(i);
			// finish removes the login screen so Back from MainActivity does not return to it.
			finish();

		} else if (enteredPin.length() == storedPin.length()) {

			// A wrong entry is detected only when its length reaches the stored PIN's length;
			// shorter entries wait for more digits. For a stored "1234", typing "1235" triggers
			// the shake at the fourth digit.
			shakePinDots();
			setKeysClickable(false);

			// delay clearing pin 500 ms
			Handler handler = new Handler();
			// The keys stay disabled during the delay so digits tapped during the shake are not
			// added; the runnable then clears the entry, shows the retry message and re-enables
			// the keys. The Handler is created on the UI thread, so the runnable runs there as
			// well.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {

					try {

						enteredPin = "";
						pinDisplay.setText(enteredPin);
						statusText.setVisibility(View.VISIBLE);
						statusText.setText(getString(R.string.wrong_passcode_try_again));
						setKeysClickable(true);
						updateCircles();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			handler.postDelayed(runnable, 500);
		}

		// This runs at once, so after a wrong fourth digit all the dots stay filled until the
		// delayed runnable clears them.
		updateCircles();
	}

	/**
	 * Sizes in dp are multiplied by density to get pixels. At DENSITY_MEDIUM (density 1.0) the
	 * keypad is 275 by 330 px; at DENSITY_HIGH (1.5) it is 245*1.5 = 367 by 435 px. Densities
	 * below medium also take the second branch, and higher ones keep the layout's own size.
	 */
	private void adjustLayoutSize() {

		float density = getResources().getDisplayMetrics().density;
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int densityDpi = metrics.densityDpi;

		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {

			pinLayout.getLayoutParams().width = (int) (275 * density);
			pinLayout.getLayoutParams().height = (int) (330 * density);
			pinLayout.setLayoutParams(pinLayout.getLayoutParams());

		} else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {

			pinLayout.getLayoutParams().width = (int) (245 * density);
			pinLayout.getLayoutParams().height = (int) (290 * density);
			pinLayout.setLayoutParams(pinLayout.getLayoutParams());

		}

	}

	/**
	 * Puts the phone-keypad letters for a digit under whichever key now shows that digit, so the
	 * letters move with the shuffled digits. "1" gets blank spaces and "0" gets "+".
	 */
	private void setKeyLabel(TextView keyLabel, String number) {

		if (number.equals("1")) {

			keyLabel.setText("    ");
		}

		if (number.equals("2")) {

			keyLabel.setText(getString(R.string.abc));
		}

		if (number.equals("3")) {

			keyLabel.setText(getString(R.string.def));
		}

		if (number.equals("4")) {

			keyLabel.setText(getString(R.string.ghi));
		}

		if (number.equals("5")) {

			keyLabel.setText(getString(R.string.jkl));
		}

		if (number.equals("6")) {

			keyLabel.setText(getString(R.string.mno));
		}

		if (number.equals("7")) {

			keyLabel.setText(getString(R.string.pqrs));
		}

		if (number.equals("8")) {

			keyLabel.setText(getString(R.string.tuv));
		}

		if (number.equals("9")) {

			keyLabel.setText(getString(R.string.wxyz));
		}

		if (number.equals("0")) {

			keyLabel.setText("+");
		}
	}

	/**
	 * Draws each key's digit without replacement. A random index from 0 to size-1 picks from the
	 * remaining list, and that string is removed by value, so each of the ten digits appears once.
	 * For example, with ten digits left, Math.random() of 0.73 gives index 7, "7", and the next
	 * draw picks from nine.
	 */
	private void randomizeKeyboard() {

		ArrayList<String> nums = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {

			nums.add(i + "");
		}

		String num1 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num1);
		keyLabelOne.setText(num1);

		String num2 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num2);
		keyLabelTwo.setText(num2);

		String num3 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num3);
		keyLabelThree.setText(num3);

		String num4 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num4);
		keyLabelFour.setText(num4);

		String num5 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num5);
		keyLabelFive.setText(num5);

		String num6 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num6);
		keyLabelSix.setText(num6);

		String num7 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num7);
		keyLabelSeven.setText(num7);

		String num8 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num8);
		keyLabelEight.setText(num8);

		String num9 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num9);
		keyLabelNine.setText(num9);

		String num0 = nums.get((int) (Math.random() * nums.size()));
		nums.remove(num0);
		keyLabelZero.setText(num0);

		// The letter labels are looked up here rather than kept in fields, because only the
		// shuffled layout rewrites them.
		TextView keyLettersOne = (TextView) findViewById(R.id.Button01A);
		TextView keyLettersTwo = (TextView) findViewById(R.id.Button02A);
		TextView keyLettersThree = (TextView) findViewById(R.id.Button03A);
		TextView keyLettersFour = (TextView) findViewById(R.id.Button04A);
		TextView keyLettersFive = (TextView) findViewById(R.id.Button05A);
		TextView keyLettersSix = (TextView) findViewById(R.id.Button06A);
		TextView keyLettersSeven = (TextView) findViewById(R.id.Button07A);
		TextView keyLettersEight = (TextView) findViewById(R.id.Button08A);
		TextView keyLettersNine = (TextView) findViewById(R.id.Button09A);
		TextView keyLettersZero = (TextView) findViewById(R.id.Button10A);

		setKeyLabel(keyLettersOne, num1);
		setKeyLabel(keyLettersTwo, num2);
		setKeyLabel(keyLettersThree, num3);
		setKeyLabel(keyLettersFour, num4);
		setKeyLabel(keyLettersFive, num5);
		setKeyLabel(keyLettersSix, num6);
		setKeyLabel(keyLettersSeven, num7);
		setKeyLabel(keyLettersEight, num8);
		setKeyLabel(keyLettersNine, num9);
		setKeyLabel(keyLettersZero, num0);

	}

	/**
	 * Shows the device wallpaper behind the keypad. Any exception is printed and not rethrown, so
	 * the screen still opens without it.
	 */
	private void setWallpaperBackground() {

		try {

			WallpaperManager wallpaperManager = WallpaperManager
					.getInstance(this);
			ImageView backgroundImage = findViewById(R.id.ImageViewBackground);
			backgroundImage.setVisibility(View.VISIBLE);
			backgroundImage.setImageDrawable(wallpaperManager.getDrawable());

		}
		catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ExpenseUtils.applySavedLocale(this);
		setContentView(R.layout.activity_login_circle);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen's decor limits, so the
		// wallpaper image is not confined to the usual content area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		Typeface lightFont = Typeface.createFromAsset(getAssets(),
				"fonts/roboto_light.ttf");
		Typeface mediumFont = Typeface.createFromAsset(getAssets(),
				"fonts/roboto_medium.ttf");

		// view widget
		pinLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		circleDotLayout = (LinearLayout) findViewById(R.id.layCircleDot);
		pinDisplay = (TextView) findViewById(R.id.textView1);
		forgotPasswordIcon = (ImageView) findViewById(R.id.TextView01);

		SharedPreferences pref = getSharedPreferences("sharedpreferences",
				MODE_PRIVATE);

		// An empty default means no PIN is set; Activity_Navigation opens this screen only when
		// this value is non-empty.
		storedPin = pref.getString("pin", "");

		forgotPasswordIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The icon opens a popup whose forgot-password item starts the security question
				// screen. The listener returns true for every item, marking the click as handled.
				PopupMenu popupMenu = new PopupMenu(Activity_Login.this, forgotPasswordIcon, Gravity.END);
				popupMenu.getMenuInflater().inflate(R.menu.menu_forgot_password, popupMenu.getMenu());

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						if (item.getItemId() == R.id.action_forgot_password) {
							Intent in = new Intent(Activity_Login.this,
									Activity_Security_Question_Forget.class);
							startActivity(in);
						}
						return true;
					}
				});

				popupMenu.show();

			}
		});

		pinCircleOne = (Button) findViewById(R.id.buttonCircle1);
		pinCircleTwo = (Button) findViewById(R.id.buttonCircle2);
		pinCircleThree = (Button) findViewById(R.id.buttonCircle3);
		pinCircleFour = (Button) findViewById(R.id.buttonCircle4);

		keyLabelOne = (TextView) findViewById(R.id.Button01);
		keyLabelTwo = (TextView) findViewById(R.id.Button02);
		keyLabelThree = (TextView) findViewById(R.id.Button03);
		keyLabelFour = (TextView) findViewById(R.id.Button04);
		keyLabelFive = (TextView) findViewById(R.id.Button05);
		keyLabelSix = (TextView) findViewById(R.id.Button06);
		keyLabelSeven = (TextView) findViewById(R.id.Button07);
		keyLabelEight = (TextView) findViewById(R.id.Button08);
		keyLabelNine = (TextView) findViewById(R.id.Button09);
		keyLabelZero = (TextView) findViewById(R.id.Button10);

		keyContainerOne = (RelativeLayout) findViewById(R.id.layOne);
		keyContainerTwo = (RelativeLayout) findViewById(R.id.layTwo);
		keyContainerThree = (RelativeLayout) findViewById(R.id.layThree);
		keyContainerFour = (RelativeLayout) findViewById(R.id.layFour);
		keyContainerFive = (RelativeLayout) findViewById(R.id.layFive);
		keyContainerSix = (RelativeLayout) findViewById(R.id.laySix);
		keyContainerSeven = (RelativeLayout) findViewById(R.id.laySeven);
		keyContainerEight = (RelativeLayout) findViewById(R.id.layEight);
		keyContainerNine = (RelativeLayout) findViewById(R.id.layNine);
		keyContainerZero = (RelativeLayout) findViewById(R.id.layZero);

		// set font type
		keyLabelOne.setTypeface(lightFont);
		keyLabelTwo.setTypeface(lightFont);
		keyLabelThree.setTypeface(lightFont);
		keyLabelFour.setTypeface(lightFont);
		keyLabelFive.setTypeface(lightFont);
		keyLabelSix.setTypeface(lightFont);
		keyLabelSeven.setTypeface(lightFont);
		keyLabelEight.setTypeface(lightFont);
		keyLabelNine.setTypeface(lightFont);
		keyLabelZero.setTypeface(lightFont);

		statusText = (TextView) findViewById(R.id.textView2);
		statusText.setTypeface(mediumFont);

		// randomize number keys if requested from settings
		String randomKeyboard = pref.getString("pin_random_keyboard",
				"false");
		// The setting is read as a string, and any value other than "true", including the default
		// "false", keeps the keys in their normal order.
		if (randomKeyboard.equals("true")) {

			randomizeKeyboard();
		}

		// The wallpaper and sizing steps run last, after all the views are bound.
		setWallpaperBackground();
		adjustLayoutSize();

	}

	/**
	 * onclick for number key 1
	 */
	public void BONE(View v) {

		// Reads the digit shown on the first key rather than a fixed "1", so this works with a
		// shuffled keypad. Each of the other digit handlers follows the same steps for its own
		// key.
		String keyValue = keyLabelOne.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * onclick for number key 2
	 */
	public void BTWO(View v) {

		String keyValue = keyLabelTwo.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * onclick for number key 3
	 */
	public void BTHREE(View v) {

		String keyValue = keyLabelThree.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * onclick for number key 4
	 */
	public void BFOUR(View v) {

		String keyValue = keyLabelFour.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * onclick for number key 5
	 */
	public void BFIVE(View v) {

		String keyValue = keyLabelFive.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * onclick for number key 6
	 */
	public void BSIX(View v) {

		String keyValue = keyLabelSix.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * onclick for number key 7
	 */
	public void BSEVEN(View v) {

		String keyValue = keyLabelSeven.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * onclick for number key 8
	 */
	public void BEIGHT(View v) {

		String keyValue = keyLabelEight.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * onclick for number key 9
	 */
	public void BNINE(View v) {

		String keyValue = keyLabelNine.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * onclick for number key 0
	 */
	public void BZERO(View v) {

		String keyValue = keyLabelZero.getText().toString();
		enteredPin += keyValue;
		pinDisplay.setText(enteredPin);
		checkPin();
	}

	/**
	 * button to remove the last entered digit
	 */
	public void BACK(View v) {

		// An empty entry is ignored. BACK never calls checkPin, so removing a digit cannot trigger
		// a match or a failure.
		if (enteredPin.length() > 0) {

			enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
			pinDisplay.setText(enteredPin);
			updateCircles();

		}

	}

	// Shake View
	private void shakePinDots() {

		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		circleDotLayout.startAnimation(shake);
	}

	/**
	 * Clears all four dots, then re-enables one per entered digit; for example, "12" enables the
	 * first two. A length of 0 or above 4 leaves all four disabled.
	 */
	private void updateCircles() {

		pinCircleOne.setEnabled(false);
		pinCircleTwo.setEnabled(false);
		pinCircleThree.setEnabled(false);
		pinCircleFour.setEnabled(false);

		if (enteredPin.length() == 1) {
			pinCircleOne.setEnabled(true);
		} else if (enteredPin.length() == 2) {
			pinCircleOne.setEnabled(true);
			pinCircleTwo.setEnabled(true);
		} else if (enteredPin.length() == 3) {
			pinCircleOne.setEnabled(true);
			pinCircleTwo.setEnabled(true);
			pinCircleThree.setEnabled(true);
		} else if (enteredPin.length() == 4) {
			pinCircleOne.setEnabled(true);
			pinCircleTwo.setEnabled(true);
			pinCircleThree.setEnabled(true);
			pinCircleFour.setEnabled(true);
		}
	}
}
