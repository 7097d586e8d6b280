package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.VCardBean;

import java.util.List;

/**
 * vCards of the requested users under "vcards".
 */
public class VCardResponse extends UMSResponse {

    private List<VCardBean> vcards;

    public List<VCardBean> getVcards() {
        return vcards;
    }
}
