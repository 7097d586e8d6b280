package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.VCardBean;

import java.util.List;

/**
 * vCards of the requested users under "vcards", each with its user's "jid"; the jid is also the
 * bean's contactId, the key the vCards are stored and looked up under.
 */
public class VCardResponse extends UMSResponse {

    private List<VCardBean> vcards;

    /**
     * Fills a missing contactId from jid in place, so the beans change on the first call; an
     * existing contactId is kept.
     */
    public List<VCardBean> getVcards() {
        if (vcards != null) {
            for (VCardBean vCard : vcards) {
                if (vCard.getContactId() == null) {
                    vCard.setContactId(vCard.getJid());
                }
            }
        }
        return vcards;
    }
}
