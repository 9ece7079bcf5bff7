/* Stand-in for the UHF reader module's SDK: receives inventory batches on the inventory thread. */
package com.calvevia.hcpda.uhf.interfaces;

import com.calvevia.hcpda.uhf.entity.UHFTagEntity;

import java.util.List;

public interface OnInventoryDataListener {
    void onInventoryData(List<UHFTagEntity> tagEntityList);
}
