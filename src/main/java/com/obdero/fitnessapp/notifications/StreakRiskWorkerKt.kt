package com.obdero.fitnessapp.notifications
