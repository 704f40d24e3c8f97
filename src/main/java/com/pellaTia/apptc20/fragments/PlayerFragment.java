/*
 * Plays the video at the "indirizzo" argument on the full screen. onCreateView hides the sponsor
 * banner, the drawer and the action bar, attaches a MediaController and starts playback; onPause
 * pauses the video and shows those elements again. The host activity has to implement
 * BannerActivity.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

/**
 * fragment legato al player video
 */
public class PlayerFragment extends BasicFragment {

	VideoView videoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		((BannerActivity) getActivity()).setDrawerVisibility(View.GONE);

		getActivity().getActionBar().hide();

		View view = inflater.inflate(R.layout.playerlayout, container, false);
		final Bundle b = getArguments();
		String urlString = b.getString("indirizzo");

		videoView = (VideoView) view.findViewById(R.id.videoView);

		MediaController mediaController = new MediaController(getActivity());
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		// setVideoPath accepts a local file path or a network URL.
		videoView.setVideoPath(urlString);
		videoView.requestFocus();
		videoView.start();

		return view;
	}

	@Override
	public void onPause() {
		// videoView is set in onCreateView, so this relies on the view having been created.
		videoView.pause();
		getActivity().getActionBar().show();

		((BannerActivity) getActivity()).setSponsorVisibility(View.VISIBLE);
		((BannerActivity) getActivity()).setDrawerVisibility(View.VISIBLE);

		super.onPause();
	}
}
