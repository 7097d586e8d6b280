/*
 * Lists the members of the chat room whose id comes from the "roomId" argument, with a presence
 * state for each member. The list is read from MUCManager, sorted, has the room's own entry moved
 * to the front, and is shown through a new adapter. Presence starts as a pending placeholder for
 * each member, is replaced by what fetchPresences returns, and is replaced again when the Retrofit
 * response arrives here. Between onStart and onStop a content observer reloads the list when the
 * participant-update URI fires. Swipe refresh asks MUCManager for fresh participants, and the
 * dialog dismisses itself when the room id is empty or unknown.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ParticipantsAdapter;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.MucParticipantComparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *
 * This dialog lists all the participants of a Chat Room
 */
public class ParticipantsDialogFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener, ItemClickSupport.OnItemClickListener, Callback<PresenceInfoResponse> {

  public static final String TAG = ParticipantsDialogFragment.class.getSimpleName();
  private View rootView;
  private ListDividerDecoration dividerDecoration;
  private ImageView cancelButton;
  private SuperRecyclerView recyclerView;
  /**
   * Replaced on every load with the list MUCManager returns.
   */
  private List<MUCParticipant> participants;
  /**
   * Created once in initViews and handed to each adapter; later presence results refill this same
   * list in place.
   */
  private List<PresenceBean> presenceList;
  private ParticipantsAdapter participantsAdapter;
  private String roomId;
  /**
   * Created with the fragment; the observer and the posted progress hide run through it.
   */
  private Handler handler = new Handler();
  private DialogInterface.OnDismissListener dismissListener;
  private ContentObserver contentObserver;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A listener set before the view is created is attached to the dialog here, and onDismiss
    // forwards to it as well.
    if (dismissListener != null) {
      getDialog().setOnDismissListener(dismissListener);
    }
    // Created here but only registered with MUCManager between onStart and onStop.
    contentObserver = new ParticipantsDialogFragment.ParticipantListObserver(handler);
    rootView = inflater.inflate(R.layout.fragment_participants, null, false);
    Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);
    setToolbar(toolbar);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
    loadParticipants();
    onAfterLoad();
    refreshPresence();
  }

  public void initViews(View view) {
    if (dividerDecoration == null) {
      dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
    }
    cancelButton = (ImageView) view.findViewById(R.id.cancel);
    setCloseIcon(R.drawable.action_top_nav_arrow);
    cancelButton.setOnClickListener(this);
    recyclerView = (SuperRecyclerView) view.findViewById(R.id.recycler_view);
    recyclerView.setRefreshListener(this);
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), R.color.transparent, R.dimen.left_right_margin));
    recyclerView.setAdapter(participantsAdapter);
    participants = new ArrayList<>();
    presenceList = new ArrayList<>();
    Bundle args = getArguments();
    if (args != null) {
      // A missing argument leaves roomId null, and refreshPresence then dismisses the dialog.
      roomId = args.getString("roomId");
    }
    // Posted so the progress dialog opens after the current setup; loadParticipants posts the hide
    // after it.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        IrisUtils.showProgress(getActivity(), "");
      }
    });
    ItemClickSupport itemClickSupport = ItemClickSupport.attachTo(recyclerView.getRecyclerView());
    itemClickSupport.setOnItemClickListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    MUCManager.getInstance().registerObserver(contentObserver);
  }

  @Override
  public void onStop() {
    super.onStop();
    MUCManager.getInstance().unregisterObserver(contentObserver);
  }

  public void loadParticipants() {
    // This may be null; in that case nothing is shown, the empty case is logged, and the progress
    // is still hidden.
    participants = MUCManager.getInstance().getParticipants2(roomId);
    if (participants != null) {
      Collections.sort(participants, new MucParticipantComparator());
      // Runs after the sort so the room's own entry ends up on top whatever the comparator's
      // order.
      moveRoomParticipantFirst();
      participantsAdapter = new ParticipantsAdapter(getActivity(), participants, presenceList, roomId);
      final List<MUCParticipant> finalMucParticipantList = participants;
      runOnUi(() -> {
            if (participantsAdapter != null) {
              if (finalMucParticipantList != null) {
                List<String> jids = new ArrayList<>();
                for (MUCParticipant info : finalMucParticipantList) {
                  String id = info.getNickname();
                  // Guests and entries without a nickname get no placeholder and are not queried
                  // for presence.
                  if (!TextUtils.isEmpty(id) && !info.isGuest()) {
                    jids.add(id);
                    String label = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
                    PresenceBean bean = new PresenceBean(label);
                    bean.setJid(id);
                    presenceList.add(bean);
                  }
                }
                // When Presence is disabled in group chat we don't need to fetch Presence
                if (IrisUtils.isPresenceEnabled() && jids.size() > 0) {
                  // The returned list replaces the placeholders, and passing this fragment as the
                  // callback lets onResponse replace them again later.
                  List<PresenceBean> list = PresenceManager.getInstance().fetchPresences(jids, this);
                  presenceList.clear();
                  presenceList.addAll(list);
                }
                if (finalMucParticipantList.size() > 0) {
                  AppLogger.logDebug(TAG, "Number of Participants: " + finalMucParticipantList.size());
                } else {
                  AppLogger.logDebug(TAG, "Participants list is empty");
                }
              } else {
                AppLogger.logDebug(TAG, "Participants list is empty");
              }
            }
          }
      );
      recyclerView.setAdapter(participantsAdapter);
    } else {
      AppLogger.logDebug(TAG, "Participants list is empty");
    }
    // Posted through the handler so it follows the progress show that initViews posted.
    handler.post(() -> IrisUtils.hideProgress());
  }

  public void onAfterLoad() {

  }

  public void refreshPresence() {
    // Both the first load and a swipe refresh come here; the dialog closes when the room id is
    // empty or MUCManager does not hold the room.
    if (!TextUtils.isEmpty(roomId) && MUCManager.getInstance().containsRoom(roomId)) {
      MUCManager.getInstance().fetchParticipants(roomId, null);
    } else {
      dismiss();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cancel:
        dismiss();
        break;

      default:
        break;
    }
  }

  public void setDismissListener(DialogInterface.OnDismissListener listener) {
    this.dismissListener = listener;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    if (dismissListener != null) {
      dismissListener.onDismiss(dialog);
    }
    super.onDismiss(dialog);
  }

  class ParticipantListObserver extends ContentObserver {

    public ParticipantListObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      super.onChange(selfChange, uri);
      Activity activity = getActivity();
      // Reloads only for the participant-update URI, compared ignoring case, and only while the
      // fragment is attached.
      if (activity != null && uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
        loadParticipants();
      }
    }
  }

  @Override
  public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
    PresenceInfoResponse infoResponse = response.body();
    // A null body or an empty user list leaves the current presence entries as they are.
    if (infoResponse != null && infoResponse.getUsers() != null && infoResponse.getUsers().size() > 0) {
      presenceList.clear();
      presenceList.addAll(infoResponse.getUsers());
      runOnUi(new Runnable() {
        @Override
        public void run() {
          participantsAdapter.notifyDataSetChanged();
        }
      });
    }
  }

  @Override
  public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
    // A failure is only logged; the placeholders or earlier results stay in place.
    runOnUi(new Runnable() {
      @Override
      public void run() {
        AppLogger.logDebug(TAG, "Failed to update Presence");
      }
    });
  }

  @Override
  public void onRefresh() {
    refreshPresence();
  }

  @Override
  public void onItemClick(RecyclerView parent, int position, View view) {
    MUCParticipant participant = participantsAdapter.getParticipant(position);
    if (participant != null) {
      Bundle extras = new Bundle();
      // Participants without a nickname open nothing; guests also pass a name built from their
      // first and last names.
      if (participant != null && !TextUtils.isEmpty(participant.getNickname())) {
        extras.putString("contactId", participant.getNickname());
        if (participant.isGuest()) {
          extras.putString("guestDisplayName", IrisUtils.composeSortedName(participant.getFirstName(), participant.getLastName()));
        }
        ((HomeScreenActivity) getHostActivity()).showContactDetails(extras);
      }
    }
  }

  public void moveRoomParticipantFirst() {
    // Example: with [A, B, C] where C's room id matches roomId, the list becomes [C, A, B]; with
    // one entry nothing moves.
    if (participants.size() > 1) {
      for (MUCParticipant participant : participants) {
        String id = IrisUtils.getRoomId(null, participant.getNickname());
        if (roomId.equalsIgnoreCase(id)) {
          // The loop breaks right after changing the list, because the for-each iterator would
          // throw on its next step.
          participants.remove(participant);
          participants.add(0, participant);
          break;
        }
      }
    }
  }
}
