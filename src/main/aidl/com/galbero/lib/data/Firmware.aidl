package com.galbero.lib.data;

parcelable Firmware;
