/*
 * Holds the views of the home screen in one object, so code such as HideRunnable and IpLookupTask
 * reaches them through the fragment's binding. The constructor only stores the references it
 * receives.
 */
package ru.ralretec;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/** The views of fragment_home. */
public final class HomeBinding {
    /**
     * Image layers of the sky backdrop, plus the dove image.
     */
    public final ImageView cloudFar, cloudMid, cloudNear, dove;
    /**
     * The failure panel is made up of an action row, a detail text, a more text and two buttons.
     */
    public final LinearLayout failureActions;
    public final TextView failureDetail, failureMore;
    public final MaterialButton failurePrimary, failureSecondary;
    /**
     * Card around ipLabel and ipValue; IpLookupTask writes the address into ipValue and a
     * connected or disconnected label into ipLabel.
     */
    public final MaterialCardView ipCard;
    /**
     * meterDown and meterUp receive formatted byte totals from HideRunnable once a second while
     * connected.
     */
    public final TextView ipLabel, ipValue, meterDown, meterUp, noticeText;
    public final ImageView ringA, ringB;
    public final FrameLayout sky;
    /**
     * The status button's card and its icon image.
     */
    public final MaterialCardView statusButtonCard;
    public final ImageView statusButtonIcon;
    public final TextView statusSubline, statusText, tunnelBadge;
    /**
     * The tunnel card and the text shown in it.
     */
    public final MaterialCardView tunnelCard;
    public final TextView tunnelValue;

    /**
     * After root, the parameters come in alphabetical order of name, and many neighbouring
     * arguments share a type, so match them by name when changing the list: a swapped pair still
     * compiles.
     */
    public HomeBinding(FrameLayout root, ImageView cloudFar, ImageView cloudMid, ImageView cloudNear, ImageView dove,
            LinearLayout failureActions, TextView failureDetail, TextView failureMore, MaterialButton failurePrimary,
            MaterialButton failureSecondary, MaterialCardView ipCard, TextView ipLabel, TextView ipValue,
            TextView meterDown, TextView meterUp, TextView noticeText, ImageView ringA, ImageView ringB,
            FrameLayout sky, MaterialCardView statusButtonCard, ImageView statusButtonIcon, TextView statusSubline,
            TextView statusText, TextView tunnelBadge, MaterialCardView tunnelCard, TextView tunnelValue) {
        this.cloudFar = cloudFar;
        this.cloudMid = cloudMid;
        this.cloudNear = cloudNear;
        this.dove = dove;
        this.failureActions = failureActions;
        this.failureDetail = failureDetail;
        this.failureMore = failureMore;
        this.failurePrimary = failurePrimary;
        this.failureSecondary = failureSecondary;
        this.ipCard = ipCard;
        this.ipLabel = ipLabel;
        this.ipValue = ipValue;
        this.meterDown = meterDown;
        this.meterUp = meterUp;
        this.noticeText = noticeText;
        this.ringA = ringA;
        this.ringB = ringB;
        this.sky = sky;
        this.statusButtonCard = statusButtonCard;
        this.statusButtonIcon = statusButtonIcon;
        this.statusSubline = statusSubline;
        this.statusText = statusText;
        this.tunnelBadge = tunnelBadge;
        this.tunnelCard = tunnelCard;
        this.tunnelValue = tunnelValue;
    }
}
