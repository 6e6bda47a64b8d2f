package com.brivalin.orders

import com.brivalin.models.CartItemData

/**
 * Top-level mutable state shared across the process. Values persist until reassigned.
 */
var height = 0
var posY = 0F
var isDraggingEnabled = true

var itemData = CartItemData()

var reason = ""
var comment = ""
