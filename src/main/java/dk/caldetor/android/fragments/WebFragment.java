/*
 * Shows the URL passed as an argument in a WebView, with a progress spinner tinted in the saved
 * colour that hides once a page finishes loading. When the URL is the about page, it also reveals
 * a map container and call, mail and route buttons, tints their icons, and hosts a child
 * SupportMapFragment whose marker icon matches the saved colour. An activity implementing
 * OnFragmentVisibleChangedListener is told when the about page becomes visible or hidden. showView
 * sets the toolbar title and starts the map setup. It relies on mMap, created once per instance,
 * and on mSavedColor, read in onCreateView.
 */
package dk.caldetor.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.ui.OnFragmentVisibleChangedListener;
import dk.caldetor.android.utility.PreferenceDataManager;

public class WebFragment extends Fragment {

    private static final LatLng MobicomLocation = new LatLng(55.403167,10.374856); // Main workplace
    private static final LatLng OdenseLocation = new LatLng(55.3842478,10.3978195); // Odense city center
    private OnFragmentVisibleChangedListener mListener;
    /**
     * This is the child map fragment, created on the first showView call on the about page; later
     * calls reuse it.
     */
    private SupportMapFragment mMap;
    /**
     * This is a colour resource id, compared against R.color ids to pick the marker drawable.
     */
    private int mSavedColor;

    /**
     * Other methods read the URL back from the "URL" argument, so getArguments() is non-null only
     * for instances built here.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional; without it visibility changes are not reported.
        if (context instanceof OnFragmentVisibleChangedListener) {
            mListener = (OnFragmentVisibleChangedListener) context;
            // The pager sets the hint before the page is attached, so it is passed on here.
            setUserVisibleHint(getUserVisibleHint());
        }
    }

    /**
     * Tells the listener when the about page is shown or hidden in the pager.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only an exact match with the about URL triggers the callback.
        if (mListener != null && getArguments().getString("URL").equals("http://portal.example/v5/about")) {
            mListener.onAboutVisibleChanged(isVisibleToUser);
        }
    }

    /**
     * Does nothing while detached. Otherwise it sets the title for every URL, but sets up the map
     * only for the about page.
     */
    public void showView() {
        Activity activity = getActivity();
        if (activity == null) return;

        String url = (String) getArguments().get("URL");
        if (url.equals("http://portal.example/v5/about")) {
            activity.setTitle(R.string.toolbar_tab_about);
        } else {
            activity.setTitle(R.string.toolbar_tab_news);
        }

        if (!url.equals("http://portal.example/v5/about")) return; // Only do following on the about map-screen
        FragmentManager fragmentManager = getChildFragmentManager();

        // The replace is committed, not executed immediately, so the map fragment may not be
        // attached yet when this method returns.
        if (mMap == null) {
            mMap = SupportMapFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.map_container, mMap).commit();
        }
        // Map setup is posted with a short delay
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // mMap is read again when the message runs, not captured when it is posted.
                if (mMap != null) {
                    mMap.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // Purple is the fallback when the saved colour is none of the four
                            // checked below.
                            BitmapDescriptor marker = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_purple);
                            // The camera is centred on a different point from the marker, at zoom
                            // level 10.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(OdenseLocation, 10));

                            if (mSavedColor == R.color.green) {
                                marker = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_green);
                            } else if (mSavedColor == R.color.orange) {
                                marker = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_orange);
                            } else if (mSavedColor == R.color.blue) {
                                marker = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_blue);
                            } else if (mSavedColor == R.color.blackish) {
                                marker = BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_black);
                            }
                            googleMap.addMarker(new MarkerOptions()
                                    .position(MobicomLocation)
                                    .title("EXAMPLECO")
                                    .icon(marker));
                        }
                    });
                }
            }
        };
        // The no-argument Handler uses the current thread's looper, so the map setup runs on this
        // thread about 10 ms later instead of inline; the message contents are ignored.
        handler.sendEmptyMessageDelayed(0, 10);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_web, container, false);
        // The colour is read once per view creation, and the map callback uses this value.
        mSavedColor = PreferenceDataManager.getColor(getActivity());

        // Hidden by default, shown only for the about URL
        ((RelativeLayout) view.findViewById(R.id.map_container)).setVisibility(View.GONE);
        // Both the map and the quick buttons start hidden and are shown below only for the about
        // URL.
        view.findViewById(R.id.quick_buttons_fragment_web).setVisibility(View.GONE);


        WebView web = (WebView) view.findViewById(R.id.web_view);
        final String url = (String) getArguments().get("URL");
        web.loadUrl(getArguments().getString("URL"));

        final ProgressBar unlimitedProgress = (ProgressBar) view.findViewById(R.id.unlimited_progress);
        // SRC_IN tints the spinner to the saved colour while keeping its shape.
        unlimitedProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), PreferenceDataManager.getColor(getActivity())), PorterDuff.Mode.SRC_IN);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This hides the spinner on the first finished page, and nothing shows it again
                // for later navigations.
                unlimitedProgress.setVisibility(View.GONE);
            }
        });


        if (url.equals("http://portal.example/v5/about")) { // Only do this on ABOUT url
            ((RelativeLayout) view.findViewById(R.id.map_container)).setVisibility(View.VISIBLE);
            view.findViewById(R.id.quick_buttons_fragment_web).setVisibility(View.VISIBLE);

            // Click-listeners
            view.findViewById(R.id.call_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number comes from a string resource, and ACTION_CALL places the call
                    // directly rather than opening the dialler.
                    String uri = "tel:" + getString(R.string.make_call_contact);
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            });
            view.findViewById(R.id.mail_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + getString(R.string.send_email_contact)));
                    // The mail and route buttons do nothing if no installed app can handle the
                    // intent.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
            view.findViewById(R.id.route_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // This opens a maps directions URL with a fixed destination.
                    intent.setData(Uri.parse("https://maps.google.com/maps?&daddr=Examplevej 1\n1000 Exampletown\n"));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });

            // Tinting drawables
            ImageView callImage = (ImageView) view.findViewById(R.id.call_image);
            ImageView mailImage = (ImageView) view.findViewById(R.id.mail_image);
            ImageView routeImage = (ImageView) view.findViewById(R.id.route_image);

            // All three icons use the same saved colour as the spinner.
            callImage.setImageDrawable(ColorFlags.getTintedDrawable(getActivity(), R.drawable.om_ringop, PreferenceDataManager.getColor(getActivity())));
            mailImage.setImageDrawable(ColorFlags.getTintedDrawable(getActivity(), R.drawable.om_sendmail, PreferenceDataManager.getColor(getActivity())));
            routeImage.setImageDrawable(ColorFlags.getTintedDrawable(getActivity(), R.drawable.om_findvej, PreferenceDataManager.getColor(getActivity())));
        }


        // The fragment is attached at this point, so showView sets the title and, on the about
        // page, adds the map fragment and posts its setup.
        showView();

        return view;
    }

}
