/*
 * Forms a category tree in which each node has a name and a list of child nodes, empty for a leaf
 * by default.
 */
package com.alvelix.transfer.core

data class CategoryNode(
    val name: String,
    val children: List<CategoryNode> = emptyList(),
)
