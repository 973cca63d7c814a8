#!/bin/sh
echo "example 2.1"
