/*
 * Builds the VPN home screen and keeps it in step with the shared tunnel state. onCreateView
 * inflates the layout and requires every listed child view before it builds binding. setupViews
 * then creates the sky animator, sets click listeners on three cards and starts two coroutines on
 * the view lifecycle scope. renderState is the central path: it reads a TunnelState, starts or
 * stops the animation, recolours the status card through applyCardColors, fills the status, notice
 * and failure texts and calls refreshTunnelLabels. onStart also calls it with the current state,
 * and toggleVpn either stops a running tunnel or goes through the permission launcher registered
 * in the constructor. The handler, binding and birdAnimator are shared by these calls, and handler
 * callbacks are cleared in onDestroyView before binding is nulled.
 */
package ru.ralretec;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

/**
 * Home screen for the VPN toggle: renders the current tunnel state, the sky animation while
 * connecting, the tunnel choice and the public IP lookup. Views are reached only through binding,
 * which is null between onDestroyView and the next onCreateView.
 */
public final class HomeFragment extends BaseFragment {

    /**
     * Main-looper handler used for every delayed post in this class, the hide runnable and the
     * 1500 ms task in renderState, so that onPause and onDestroyView can remove them in one place.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the looked-up views while a view exists. refreshIp and renderState return early when
     * it is null, but refreshTunnelLabels and applyCardColors dereference it directly, so they may
     * only run while a view exists.
     */
    public HomeBinding binding;
    /**
     * Created in setupViews from the binding's sky views. renderState and onPause raise the
     * uninitialized-property error when it is still null, so neither may run before setupViews.
     */
    public BirdAnimator birdAnimator;
    /**
     * Handle of the most recent IP lookup coroutine. refreshIp ends the previous one before
     * launching a new one, so a newer lookup replaces an older one instead of running alongside
     * it.
     */
    public LaunchedJob ipLookupJob;
    /**
     * Wraps the AtomicReference that the registration in the constructor fills. toggleVpn launches
     * it with the consent intent returned by VpnService.prepare.
     */
    public final ActivityResultHelper vpnPermissionLauncher;

    /**
     * Posted in renderState only when the state is connected, and removed at the start of every
     * renderState call and in onPause, so it never outlives the connected state it was posted for.
     */
    public final HideRunnable hideRunnable;

    /**
     * The activity-result registration has to happen in the constructor, because it throws once
     * the fragment lifecycle field state is past 1.
     */
    public HomeFragment() {
        // The contract, callback and registry provider are all handed to the ResultRegistration
        // below; the callback receives this fragment so the permission result can come back to it.
        ResultContract contract = new ResultContract(1);
        ResultRegistryCallback callback = new ResultRegistryCallback(this);
        RegistryProvider dispatcher = new RegistryProvider(17, this);
        // Precondition: the registration must happen while state is 1 or lower, which holds in the
        // constructor.
        if (this.state > 1)
            throw new IllegalStateException("Fragment " + this + " is attempting to registerForActivityResult after being created. Fragments must call registerForActivityResult() before they are created (i.e. initialization, onAttach(), or onCreate()).");

        // Starts empty; the registration fills it and the launcher helper reads through the same
        // reference, which is how the two are linked even when registration is deferred.
        AtomicReference ref = new AtomicReference();
        ResultRegistration registration = new ResultRegistration(this, dispatcher, ref, contract, callback);

        // With state at zero or above the registration runs at once; otherwise it is queued in
        // pendingRegistrations and runs later in the lifecycle.
        if (state >= 0)
            registration.register();
        else pendingRegistrations.add(registration);

        // Built after the registration is run or queued, so it always shares ref with that
        // registration.
        vpnPermissionLauncher = new ActivityResultHelper(ref);
        hideRunnable = new HideRunnable(9, this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Fails fast with a clear message when the inflater is null.
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false: the view is returned and the framework adds it to the container.
        View view = inflater.inflate(com.joevpn.app.R.layout.fragment_home, container, false);

        // id always names the view currently being looked up. When a lookup returns null the
        // nested checks fall through to the end, where id names the missing view; for example, if
        // cloud_mid is absent, id still holds cloud_mid and the exception names it.
        int id = com.joevpn.app.R.id.cloud_far;
        ImageView cloudFar = ViewUtils.findView(view, com.joevpn.app.R.id.cloud_far);

        if (cloudFar != null) {
            id = com.joevpn.app.R.id.cloud_mid;
            ImageView cloudMid = ViewUtils.findView(view, com.joevpn.app.R.id.cloud_mid);

            if (cloudMid != null) {
                id = com.joevpn.app.R.id.cloud_near;
                ImageView cloudNear = ViewUtils.findView(view, com.joevpn.app.R.id.cloud_near);

                if (cloudNear != null) {
                    id = com.joevpn.app.R.id.dove;
                    ImageView dove = ViewUtils.findView(view, com.joevpn.app.R.id.dove);

                    if (dove != null) {
                        id = com.joevpn.app.R.id.failure_actions;
                        LinearLayout failureActions = ViewUtils.findView(view, com.joevpn.app.R.id.failure_actions);

                        if (failureActions != null) {
                            id = com.joevpn.app.R.id.failure_detail;
                            TextView failureDetail = ViewUtils.findView(view, com.joevpn.app.R.id.failure_detail);

                            if (failureDetail != null) {
                                id = com.joevpn.app.R.id.failure_more;
                                TextView failureMore = ViewUtils.findView(view, com.joevpn.app.R.id.failure_more);

                                if (failureMore != null) {
                                    id = com.joevpn.app.R.id.failure_primary;
                                    MaterialButton failurePrimary = ViewUtils.findView(view, com.joevpn.app.R.id.failure_primary);

                                    if (failurePrimary != null) {
                                        id = com.joevpn.app.R.id.failure_secondary;
                                        MaterialButton failureSecondary = ViewUtils.findView(view, com.joevpn.app.R.id.failure_secondary);

                                        if (failureSecondary != null) {
                                            id = com.joevpn.app.R.id.ip_card;
                                            // The lookup result is cast here, so the layout entry
                                            // must be a MaterialCardView; statusCard and
                                            // tunnelCard below need the same.
                                            MaterialCardView ipCard = (MaterialCardView) ViewUtils.findView(view, com.joevpn.app.R.id.ip_card);

                                            if (ipCard != null) {
                                                id = com.joevpn.app.R.id.ip_label;
                                                TextView ipLabel = ViewUtils.findView(view, com.joevpn.app.R.id.ip_label);

                                                if (ipLabel != null) {
                                                    id = com.joevpn.app.R.id.ip_refresh;
                                                    ImageView ipRefresh = ViewUtils.findView(view, com.joevpn.app.R.id.ip_refresh);

                                                    if (ipRefresh != null) {
                                                        id = com.joevpn.app.R.id.ip_value;
                                                        TextView ipValue = ViewUtils.findView(view, com.joevpn.app.R.id.ip_value);

                                                        if (ipValue != null) {
                                                            id = com.joevpn.app.R.id.meter_down;
                                                            TextView meterDown = ViewUtils.findView(view, com.joevpn.app.R.id.meter_down);

                                                            if (meterDown != null) {
                                                                id = com.joevpn.app.R.id.meter_up;
                                                                TextView meterUp = ViewUtils.findView(view, com.joevpn.app.R.id.meter_up);

                                                                if (meterUp != null) {
                                                                    id = com.joevpn.app.R.id.notice_text;
                                                                    TextView noticeText = ViewUtils.findView(view, com.joevpn.app.R.id.notice_text);

                                                                    if (noticeText != null) {
                                                                        id = com.joevpn.app.R.id.ring_a;
                                                                        ImageView ringA = ViewUtils.findView(view, com.joevpn.app.R.id.ring_a);

                                                                        if (ringA != null) {
                                                                            id = com.joevpn.app.R.id.ring_b;
                                                                            ImageView ringB = ViewUtils.findView(view, com.joevpn.app.R.id.ring_b);

                                                                            if (ringB != null) {
                                                                                id = com.joevpn.app.R.id.sky;
                                                                                FrameLayout sky = ViewUtils.findView(view, com.joevpn.app.R.id.sky);

                                                                                if (sky != null) {
                                                                                    id = com.joevpn.app.R.id.status_button_card;
                                                                                    MaterialCardView statusCard = (MaterialCardView) ViewUtils.findView(view, com.joevpn.app.R.id.status_button_card);

                                                                                    if (statusCard != null) {
                                                                                        id = com.joevpn.app.R.id.status_button_icon;
                                                                                        ImageView statusIcon = ViewUtils.findView(view, com.joevpn.app.R.id.status_button_icon);

                                                                                        if (statusIcon != null) {
                                                                                            id = com.joevpn.app.R.id.status_subline;
                                                                                            TextView statusSubline = ViewUtils.findView(view, com.joevpn.app.R.id.status_subline);

                                                                                            if (statusSubline != null) {
                                                                                                id = com.joevpn.app.R.id.status_text;
                                                                                                TextView statusText = ViewUtils.findView(view, com.joevpn.app.R.id.status_text);

                                                                                                if (statusText != null) {
                                                                                                    id = com.joevpn.app.R.id.tunnel_badge;
                                                                                                    TextView tunnelBadge = ViewUtils.findView(view, com.joevpn.app.R.id.tunnel_badge);

                                                                                                    if (tunnelBadge != null) {
                                                                                                        id = com.joevpn.app.R.id.tunnel_card;
                                                                                                        MaterialCardView tunnelCard = (MaterialCardView) ViewUtils.findView(view, com.joevpn.app.R.id.tunnel_card);

                                                                                                        if (tunnelCard != null) {
                                                                                                            id = com.joevpn.app.R.id.tunnel_value;
                                                                                                            TextView tunnelValue = ViewUtils.findView(view, com.joevpn.app.R.id.tunnel_value);

                                                                                                            if (tunnelValue != null) {
                                                                                                                // Reached only when every lookup succeeded; the root
                                                                                                                // is cast to FrameLayout, so the layout's root
                                                                                                                // element must be one.
                                                                                                                binding = new HomeBinding((FrameLayout) view, cloudFar, cloudMid, cloudNear, dove, failureActions, failureDetail, failureMore, failurePrimary, failureSecondary, ipCard, ipLabel, ipValue, meterDown, meterUp, noticeText, ringA, ringB, sky, statusCard, statusIcon, statusSubline, statusText, tunnelBadge, tunnelCard, tunnelValue);
                                                                                                                return view;
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a lookup returned null; the resource name is turned into the
        // exception message.
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    @Override
    public final void setupViews(View view) {
        // Fails fast when the view passed in is null.
        Intrinsics.checkNotNullParameter(view, "view");

        FrameLayout sky = binding.sky;
        ImageView cloudFar = binding.cloudFar;
        ImageView cloudMid = binding.cloudMid;

        // Order matters: renderState uses each cloud's list index to pick cloudDurations[i] and
        // cloudDrift[i], so far, mid and near pair with the first, second and third entries of
        // those arrays.
        List clouds = ArrayUtils.asList(new ImageView[]{cloudFar, cloudMid, binding.cloudNear});

        ImageView ringA = binding.ringA;
        // The ring index sets each ring's start delay in renderState, ring A at zero and ring B
        // one step later.
        List rings = ArrayUtils.asList(new ImageView[]{ringA, binding.ringB});
        ImageView dove = binding.dove;
        // The status icon is passed along so the animator can hide it while the sky animation runs
        // and the animation views show in its place.
        birdAnimator = new BirdAnimator(sky, clouds, rings, dove, binding.statusButtonIcon);

        // ClickListener picks its action from the integer given here; 0, 1 and 2 belong to these
        // three cards, and renderState uses 3 and 4 for the failure buttons.
        binding.statusButtonCard.setOnClickListener(new ru.ralretec.ClickListener(this, 0));
        binding.tunnelCard.setOnClickListener(new ru.ralretec.ClickListener(this, 1));
        binding.ipCard.setOnClickListener(new ru.ralretec.ClickListener(this, 2));

        // Both coroutines run on the view lifecycle scope, so they end with the view;
        // viewLifecycleScope throws when no view exists, which is why they are started here and
        // not in the constructor.
        AndroidUtils.launch(viewLifecycleScope(), null, null, new TunnelStateCollector(this, null), 3);
        AndroidUtils.launch(viewLifecycleScope(), null, null, new StatusCollector(this, null), 3);
    }

    @Override
    public final void onDestroyView() {
        // Passing null removes every pending callback and message, so neither the hide runnable
        // nor the delayed task can run after binding is cleared below.
        handler.removeCallbacksAndMessages(null);

        binding = null;
        called = true;
    }

    /**
     * Sets the badge to an auto or pinned label and the value line to the chosen mode. For
     * example, Auto mode while connected shows the auto-now text filled with describeTunnel of the
     * live tunnel, and Auto mode while not connected shows the plain auto text.
     */
    public final void refreshTunnelLabels() {
        Context ctx = requireContext();
        TunnelMode mode = TunnelModeCompanion.getMode(ctx);
        // Only a ConnectedState carries the tunnel in use, so any other state leaves connected
        // null and the auto text falls back to its plain form.
        TunnelState current = (TunnelState) VpnStateHolder.state.getValue();
        ConnectedState connected;

        if (current instanceof ConnectedState) {
            connected = (ConnectedState) current;
        } else {
            connected = null;
        }

        TextView tunnelBadge = binding.tunnelBadge;

        tunnelBadge.setText(mode == TunnelMode.Auto ? com.joevpn.app.R.string.joe_tunnel_badge_auto : com.joevpn.app.R.string.joe_tunnel_badge_pinned);

        TextView tunnelValue = binding.tunnelValue;
        String text;

        // Modes are checked in turn; any mode not matched by the first three branches gets the
        // last text.
        if (mode == TunnelMode.Auto) {
            if (connected != null) {
                text = getFormattedString(com.joevpn.app.R.string.joe_choice_auto_now, describeTunnel(connected.tunnel));
            } else text = getString(com.joevpn.app.R.string.joe_choice_auto);
        } else if (mode == TunnelMode.Warp) {
            text = getString(com.joevpn.app.R.string.joe_choice_warp);
        } else if (mode == TunnelMode.ZeroTrust) {
            text = getString(com.joevpn.app.R.string.joe_choice_zerotrust);
        } else text = getString(com.joevpn.app.R.string.joe_choice_psiphon);

        tunnelValue.setText(text);
    }

    /**
     * Scope tied to the view lifecycle owner viewLifecycleOwner. It throws when there is no view, so it may only be
     * called between onCreateView and onDestroyView.
     */
    public final LifecycleScope viewLifecycleScope() {
        // Null before onCreateView and after onDestroyView, which the check below turns into a
        // clear error.
        ViewLifecycleOwner view = viewLifecycleOwner;

        if (view == null)
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner for " + this + " when getView() is null i.e., before onCreateView() or after onDestroyView()");
        return AndroidUtils.getLifecycleScope(view);
    }

    /**
     * Starts a fresh public IP lookup and shows a placeholder until it finishes; does nothing
     * without a view.
     */
    public final void refreshIp() {
        if (binding == null) {
            return;
        }

        TunnelState state = (TunnelState) VpnStateHolder.state.getValue();
        boolean connected = state instanceof ConnectedState;

        // While isRunning reports true but the state is not yet ConnectedState, for example during
        // connecting, no lookup is made; it runs only once connected or while no tunnel is
        // running.
        if (!connected && VpnStateHolder.isRunning()) {
            return;
        }

        // The previous job is first disposed, then read again and cancelled with no cause, before
        // the field is overwritten below.
        CoroutineJob existingJob = ipLookupJob;

        if (existingJob != null) {
            existingJob.dispose();
        }

        CoroutineJob currentJob = ipLookupJob;

        if (currentJob != null) {
            currentJob.cancel(null);
        }

        // The placeholder is set before the launch so a slow lookup never leaves an older address
        // on screen; IpLookupTask receives the connected flag taken above.
        binding.ipValue.setText(com.joevpn.app.R.string.joe_ip_looking);
        ipLookupJob = AndroidUtils.launch(viewLifecycleScope(), null, null, new IpLookupTask(connected, this, null), 3);
    }

    /**
     * Turns a TunnelState into the full screen: animation, card colours, texts and failure
     * actions. Any state other than disconnected, connecting, connected or failed throws
     * NoWhenBranchException; it does nothing without a view.
     */
    public final void renderState(TunnelState state) {
        if (binding == null) {
            return;
        }

        // Colours are resolved once per call and reused by the branches below; the card background
        // and stroke ids are resolved later in applyCardColors.
        int accent = AndroidUtils.getColor(requireContext(), com.joevpn.app.R.color.joe_accent);
        int softText = AndroidUtils.getColor(requireContext(), com.joevpn.app.R.color.joe_text_soft);
        int bad = AndroidUtils.getColor(requireContext(), com.joevpn.app.R.color.joe_bad);

        // Any pending hide is dropped first; only the connected branch posts it again.
        handler.removeCallbacks(hideRunnable);
        boolean isFailed;

        // Connecting starts the animation; every other state stops it in the else branch.
        if (state instanceof ConnectingState) {
            BirdAnimator safeBird = birdAnimator;
            if (safeBird == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bird");
            }
            // Intrinsics.throwUninitializedPropertyAccessException is called when birdAnimator is null, before setupViews has run. The
            // dereference below assumes that call does not return normally.
            ImageView dove = safeBird.dove;
            // The animators list is the only sign of a running animation: while it is non-empty,
            // repeated connecting renders skip the setup and do not stack a second set of
            // animators.
            ArrayList animators = safeBird.animators;

            // Start the sky animation only once: drifting clouds and pulsing rings
            if (animators.isEmpty()) {
                safeBird.icon.setVisibility(View.GONE);
                safeBird.sky.setVisibility(View.VISIBLE);
                dove.setVisibility(View.VISIBLE);
                // The dove's own work is deferred through post, so it runs after the current pass
                // instead of inside this call.
                dove.post(new DelayedTask(7, safeBird));

                Iterator cloudIterator = safeBird.clouds.iterator();
                int cloudIndex = 0;
                while (cloudIterator.hasNext()) {
                    Object next = cloudIterator.next();
                    int nextIndex = cloudIndex + 1;
                    if (cloudIndex < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    ImageView cloud = (ImageView) next;
                    // Example: the first cloud uses cloudDurations[0] and cloudDrift[0]; both
                    // arrays need at least as many entries as there are clouds, three here.
                    long duration = BirdAnimator.cloudDurations[cloudIndex];
                    float drift = BirdAnimator.cloudDrift[cloudIndex];
                    ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
                    animator.setDuration(duration);
                    // -1 is ValueAnimator.INFINITE, so each cloud keeps drifting until the
                    // animator is stopped.
                    animator.setRepeatCount(-1);
                    animator.setInterpolator(new LinearInterpolator());
                    // Each frame the listener receives the 0 to 1 fraction together with this
                    // cloud's drift value.
                    animator.addUpdateListener(new CloudDriftListener(drift, safeBird, cloud));
                    animator.start();
                    animators.add(animator);
                    cloudIndex = nextIndex;
                }

                Iterator ringIterator = safeBird.rings.iterator();
                int ringIndex = 0;
                while (ringIterator.hasNext()) {
                    Object next = ringIterator.next();
                    int nextIndex = ringIndex + 1;
                    if (ringIndex < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    ImageView ring = (ImageView) next;
                    ring.setVisibility(View.VISIBLE);
                    ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
                    // Ring timing: ring 0 starts at once and ring 1 after 950 ms, exactly half of
                    // the 1900 ms cycle, so the two pulses alternate evenly.
                    animator.setDuration(1900L);
                    animator.setStartDelay(ringIndex * 950L);
                    animator.setRepeatCount(-1);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.addUpdateListener(new ViewUpdateListener(0, ring));
                    animator.start();
                    animators.add(animator);
                    ringIndex = nextIndex;
                }
            }
            isFailed = state instanceof FailedState;
        } else {
            BirdAnimator safeBird2 = birdAnimator;
            if (safeBird2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bird");
            }
            // Every non-connecting state stops the animation, so leaving connecting in any
            // direction ends it.
            safeBird2.stop();
            isFailed = state instanceof FailedState;
        }

        // Resets what the failed branch changes, hidden failure views, the red status colour and
        // the hidden notice, so a later state starts from the normal layout.
        if (!isFailed) {
            binding.failureActions.setVisibility(View.GONE);
            binding.failureDetail.setVisibility(View.GONE);
            binding.failureMore.setVisibility(View.GONE);
            binding.statusText.setTextColor(ColorUtils.getDefaultTextColor(requireContext()));
            binding.noticeText.setVisibility(View.VISIBLE);
        }

        // Runs for every state, so the tunnel labels follow connection changes without their own
        // trigger.
        refreshTunnelLabels();

        boolean connected = state instanceof ConnectedState;
        // lastVpnConnected starts null, so the first render always schedules the task; after that
        // it fires only when connected flips. Example: null to false schedules, false to false
        // does nothing, false to true schedules again 1500 ms later.
        if (!Boolean.valueOf(connected).equals(lastVpnConnected)) {
            lastVpnConnected = connected;
            handler.postDelayed(new DelayedTask(12, this), 1500L);
        }

        // Disconnected uses the soft colour with the idle stroke and a notice chosen from the
        // stored tunnel choice.
        if (state instanceof DisconnectedState) {
            applyCardColors(softText, com.joevpn.app.R.color.joe_surface, com.joevpn.app.R.color.joe_idle_line);

            binding.statusText.setText(com.joevpn.app.R.string.vpn_disconnected);

            binding.statusSubline.setText(com.joevpn.app.R.string.joe_tap_to_connect);

            TextView noticeText = binding.noticeText;

            TunnelChoice choice = (TunnelChoice) TunnelChoiceStore.state.getValue();
            int res;
            // Ordinals 1, 2 and 4 pick preparation texts; any other ordinal shows the plain off
            // notice.
            switch (choice.ordinal()) {
                case 1:
                    res = com.joevpn.app.R.string.joe_prep_server_list;
                    break;

                case 2:
                    res = com.joevpn.app.R.string.joe_prep_account;
                    break;

                case 4:
                    res = com.joevpn.app.R.string.joe_prep_failed;
                    break;

                default:
                    res = com.joevpn.app.R.string.joe_notice_off;
            }

            noticeText.setText(res);

            // A dash stands in for the traffic meters whenever no tunnel is connected.
            binding.meterDown.setText("–");

            binding.meterUp.setText("–");

        } else {
            if (state instanceof ConnectingState) {
                applyCardColors(accent, com.joevpn.app.R.color.joe_surface, com.joevpn.app.R.color.joe_accent_line);

                binding.statusText.setText(com.joevpn.app.R.string.joe_connecting_title);

                TunnelChoice choice2 = (TunnelChoice) TunnelChoiceStore.state.getValue();
                // A server-list or account choice shows the preparation notice during connecting;
                // any other choice gets the normal connecting notice.
                boolean isPrepPending = choice2 == TunnelChoice.ServerList || choice2 == TunnelChoice.Account;

                binding.statusSubline.setText(com.joevpn.app.R.string.joe_connecting);

                binding.noticeText.setText(isPrepPending ? com.joevpn.app.R.string.joe_prep_connecting : com.joevpn.app.R.string.joe_notice_connecting);

            } else if (connected) {
                applyCardColors(accent, com.joevpn.app.R.color.joe_accent_bg, com.joevpn.app.R.color.joe_accent);

                binding.statusText.setText(com.joevpn.app.R.string.vpn_connected);

                String label = describeTunnel(((ConnectedState) state).tunnel);

                binding.noticeText.setText(getFormattedString(com.joevpn.app.R.string.joe_notice_on_tunnel, label));
                // Posted at once rather than delayed; the next renderState or onPause removes it
                // if it is still pending.
                handler.post(hideRunnable);

            } else if (state instanceof FailedState) {
                applyCardColors(bad, com.joevpn.app.R.color.joe_bad_bg, com.joevpn.app.R.color.joe_bad);

                binding.statusText.setText(com.joevpn.app.R.string.joe_fail_title);

                binding.statusText.setTextColor(bad);

                TextView statusSubline = binding.statusSubline;

                FailedState failed = (FailedState) state;
                FailureReason reason = failed.reason;

                int sublineRes;

                // Ordinals 0 to 4 each map to a reason text, and ordinal 1 also depends on the
                // saved mode; any other ordinal throws.
                switch (reason.ordinal()) {
                    case 0:
                        sublineRes = com.joevpn.app.R.string.joe_fail_why_other;
                        break;
                    case 1:
                        if (TunnelModeCompanion.getMode(requireContext()) == TunnelMode.ZeroTrust) {
                            sublineRes = com.joevpn.app.R.string.joe_fail_why_zerotrust;
                        } else sublineRes = com.joevpn.app.R.string.joe_fail_why_account;

                        break;
                    case 2:
                        sublineRes = com.joevpn.app.R.string.joe_fail_why_cloudflare;
                        break;
                    case 3:
                        sublineRes = com.joevpn.app.R.string.joe_fail_why_psiphon;
                        break;
                    case 4:
                        sublineRes = com.joevpn.app.R.string.joe_fail_why_stopped;
                        break;
                    default:
                        throw new NoWhenBranchException();
                }

                statusSubline.setText(sublineRes);

                binding.noticeText.setVisibility(View.GONE);

                binding.meterDown.setText("–");

                binding.meterUp.setText("–");

                String message = failed.message;
                boolean isSignInNeeded;

                // Sign-in is offered only for a NotEnrolled reason while ZeroTrust mode is saved;
                // every other combination leaves it false.
                if (reason == FailureReason.NotEnrolled) {
                    if (TunnelModeCompanion.getMode(requireContext()) == TunnelMode.ZeroTrust) {
                        isSignInNeeded = true;
                    } else isSignInNeeded = false;

                } else isSignInNeeded = false;

                boolean isStopped = reason == FailureReason.TunnelStopped;

                binding.failureActions.setVisibility(View.VISIBLE);
                // Priority: a stopped tunnel shows retry, else a needed sign-in shows sign-in,
                // else the third text. For example, TunnelStopped shows retry and hides the
                // secondary button even if sign-in would also apply.
                binding.failurePrimary.setText(isStopped ? com.joevpn.app.R.string.joe_fail_retry : isSignInNeeded ? com.joevpn.app.R.string.joe_fail_sign_in : com.joevpn.app.R.string.joe_fail_use_psiphon);

                binding.failurePrimary.setOnClickListener(new ru.ralretec.RetryClickListener(isStopped, this, isSignInNeeded));

                binding.failureSecondary.setVisibility(isStopped ? View.GONE : View.VISIBLE);

                binding.failureSecondary.setOnClickListener(new ru.ralretec.ClickListener(this, 3));

                // The detail is filled but kept hidden; failureMore is shown only when the message
                // is non-empty, and its listener with action 4 is attached below.
                binding.failureDetail.setText(TextUtils.isEmpty(message) ? getString(com.joevpn.app.R.string.joe_fail_why_other) : message);

                binding.failureDetail.setVisibility(View.GONE);

                binding.failureMore.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

                binding.failureMore.setText(com.joevpn.app.R.string.joe_fail_show_detail);

                binding.failureMore.setOnClickListener(new ru.ralretec.ClickListener(this, 4));

            } else {
                // Any state outside the four handled kinds ends here.
                throw new NoWhenBranchException();
            }
        }
    }

    /**
     * Ordinal 0 gives a dash with no resource lookup, ordinals 1 and 2 give their string labels,
     * and any other ordinal throws.
     */
    public final String describeTunnel(TunnelKind kind) {
        int resId;

        switch (kind.ordinal()) {
            case 0:
                return "–";
            case 1:
                resId = com.joevpn.app.R.string.joe_tunnel_cloudflare;
                break;
            case 2:
                resId = com.joevpn.app.R.string.joe_tunnel_psiphon;
                break;
            default:
                throw new NoWhenBranchException();
        }

        String label = getString(resId);
        Intrinsics.checkNotNull(label);
        return label;
    }

    /**
     * Null until the first renderState; holds the connected flag of the last render that scheduled
     * the delayed task.
     */
    public Boolean lastVpnConnected;

    /**
     * Stops the tunnel when isRunning reports true; otherwise starts it, first asking for consent
     * when the system requires it.
     */
    public final void toggleVpn() {
        if (VpnStateHolder.isRunning()) {
            AndroidUtils.stopVpn(requireContext());
            return;
        }

        // VpnService.prepare returns null when this app is already allowed to run a VPN, and
        // otherwise an intent for the system consent dialog.
        Intent prepareIntent = VpnService.prepare(requireContext());

        if (prepareIntent != null) {
            vpnPermissionLauncher.launch(prepareIntent);
        } else {
            AndroidUtils.startVpn(requireContext());
        }
    }

    @Override
    public final void onStart() {
        called = true;
        // Renders the current state on start so the screen is correct before the coroutines
        // deliver anything new.
        renderState((TunnelState) VpnStateHolder.state.getValue());
    }

    @Override
    public final void onResume() {
        called = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        Intrinsics.checkNotNullExpressionValue(prefs, "getDefaultSharedPreferences(...)");

        // auto_connect defaults to false; because toggleVpn is called only when no tunnel is
        // running, it always takes the start path here.
        if (prefs.getBoolean("auto_connect", false) && !VpnStateHolder.isRunning()) {
            toggleVpn();
        }
    }

    @Override
    public final void onPause() {
        // Drops a pending hide before the animation is stopped; handler.removeCallbacks touches
        // only this runnable, leaving the delayed task queued.
        handler.removeCallbacks(hideRunnable);
        BirdAnimator safeBird = birdAnimator;
        if (safeBird == null) {
            // Raises the uninitialized-property error when onPause comes before setupViews.
            Intrinsics.throwUninitializedPropertyAccessException("bird");
        }
        safeBird.stop();
        called = true;
    }

    /**
     * contentColor is an already resolved colour int, while cardBg and strokeColor are resource
     * ids resolved here. For example, the disconnected branch passes the resolved soft text colour
     * plus the surface and idle-line ids.
     */
    public final void applyCardColors(int contentColor, int cardBg, int strokeColor) {
        binding.statusButtonIcon.setColorFilter(contentColor);
        binding.statusButtonCard.setCardBackgroundColor(AndroidUtils.getColor(requireContext(), cardBg));
        binding.statusButtonCard.setStrokeColor(AndroidUtils.getColor(requireContext(), strokeColor));
    }
}
