/*
 * newInstance stores the caller's Bundle as the fragment's arguments, which Android keeps across
 * re-creation, and onCreateView reads its int to pick the page image.
 */
package jp.co.obroto.hwsearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * チュートリアルの1ページ。引数の "imageResource" の画像を表示する
 */
public class TutorialFragment extends Fragment {

    public static TutorialFragment newInstance(Bundle args) {
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves the view unattached; the fragment manager adds it to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ImageView imageView = view.findViewById(R.id.tutorialImageView);
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments; a Bundle without "imageResource" reads as 0.
        imageView.setImageResource(requireArguments().getInt("imageResource"));
        return view;
    }
}
