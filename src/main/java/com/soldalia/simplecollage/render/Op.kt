package com.soldalia.simplecollage.render

// Marker for scene drawing operations.
interface Op
