package com.welvitro.ccollab.database;
