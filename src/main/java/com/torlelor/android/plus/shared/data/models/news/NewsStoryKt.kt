package com.torlelor.android.plus.shared.data.models.news
