package com.alvelix.transfer

import com.alvelix.transfer.core.Account
import com.alvelix.transfer.core.CategoryNode
import com.alvelix.transfer.core.CommunityItem
import com.alvelix.transfer.core.DownloadedFile
import com.alvelix.transfer.core.NatReport
import com.alvelix.transfer.core.NearbyPeer
import com.alvelix.transfer.core.PeerInfo
import com.alvelix.transfer.core.TransferRecord

/** Everything the UI renders. */
data class UiState(
    val screen: Screen = Screen.HOME,
    val backStack: List<Screen> = emptyList(),

    // pairing
    val code: String = "",
    val peers: List<NearbyPeer> = emptyList(),
    val request: PeerInfo? = null,      // incoming request awaiting consent

    // live transfer
    val progress: Progress? = null,
    val fileName: String = "",
    val fileIndex: Int = 0,
    val fileTotal: Int = 0,
    val route: String = "",             // how the transfer is routed

    // terminal banner
    val message: String? = null,
    val error: String? = null,

    val records: List<TransferRecord> = emptyList(),

    // multi-network
    val wan: String = "",                    // this box's WAN public host, when known

    // nearby discovery
    val scanning: Boolean = false,

    // community
    val community: List<CommunityItem> = emptyList(),
    val communityQuery: String = "",
    val communityCategory: String = "",   // "" = all categories
    val communitySort: String = "new",
    val communityCats: List<CategoryNode> = emptyList(),
    val communityPage: Int = 1,
    val communityPages: Int = 1,
    val communityLoading: Boolean = false,
    val upload: Progress? = null,
    val notice: String? = null,

    // NAT optimization
    val nat: NatReport? = null,
    val natBusy: Boolean = false,
    val peerNatKind: String = "",   // the other peer's NAT type, while connected

    // signed-in community identity
    val account: Account = Account(),
    val accountBusy: Boolean = false,

    // signed-in user's info & stats
    val stats: AccountStats? = null,

    // installed apps to share + the in-flight picker
    val apps: List<InstalledApp> = emptyList(),
    val appPicker: Boolean = false,
    val appPickerForSend: Boolean = false,   // picking payload (Send) vs community install
    val appsLoading: Boolean = false,
    val cacheSize: String = "",

    // saved files + the signed-in user's own community posts
    val saved: List<SavedFile> = emptyList(),
    val myPosts: List<MyPost> = emptyList(),

    // posts this user downloaded via the community
    val downloaded: List<DownloadedFile> = emptyList(),

    // in-app auto-update: offered version + the auto-updater's independent progress
    val update: UpdateInfo? = null,
    val updateProgress: UpdateProgress? = null,

    // version of the local Beam PC Control ("" when unknown)
    val pcVersion: String = "",
    // join code carried in from outside (prefill the receive code)
    val prefillCode: String = "",
    // byte-level community download progress
    val dl: DlProgress? = null,
    // files the user can pick to Beam to their PC
    val beamFiles: List<LocalFile> = emptyList(),
    val beamPicked: Set<String> = emptySet(),   // selected LocalFile ids
    val beamPicker: Boolean = false,            // local picker page
    val sendItems: List<SendItem> = emptyList(), // payload of an in-flight send (sending screen)
    val serverOk: Boolean? = null,              // signaling server reachable? (community)
    val askPick: Boolean = false,               // ask the user to pick files
    val transferFinished: Boolean = false,      // the transfer has finished
    val status: String? = null,                 // waiting line on the transfer screen
    val pcNotice: String = "",                  // cloud mirror of a send (for a PC)
    val hint: String = "",                      // hint on the receive screen
)
