package com.brivetor.encoderapp
