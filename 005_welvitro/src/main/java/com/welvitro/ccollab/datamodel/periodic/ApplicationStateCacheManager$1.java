package com.welvitro.ccollab.datamodel.periodic;
