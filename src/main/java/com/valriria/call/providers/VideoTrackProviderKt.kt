package com.valriria.call.providers
