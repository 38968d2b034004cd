package com.example.sample;

import androidx.fragment.app.Fragment;

/** A fragment without an onResume of its own. */
public class SampleFragment extends Fragment {
}
