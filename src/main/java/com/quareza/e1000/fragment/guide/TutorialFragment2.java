/*
 * Shows the second page of the guide: it inflates fragment_tutorial2 and starts its Lottie
 * animation once the view is created.
 */
package com.quareza.e1000.fragment.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.quareza.e1000.R;
import com.quareza.e1000.fragment.main.BaseFragment;

public class TutorialFragment2 extends BaseFragment {

	public TutorialFragment2() {

	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view is not attached here; the fragment manager places it in the container.
		return inflater.inflate(R.layout.fragment_tutorial2, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LottieAnimationView animationView = view.findViewById(R.id.guid2_lottie);
		// Three repeats follow the first play, four runs in total, and it does not loop forever.
		animationView.setRepeatCount(3);
		animationView.playAnimation();
	}


}
