/*
 * Pairs a community item with a flag marking whether it is owned.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.CommunityItem

data class MyPost(val item: CommunityItem, val owned: Boolean)
